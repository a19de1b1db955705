/*
 * Runs a three-host quorum cluster in one process and also checks mDNS peer discovery. Each host
 * gets a free port and its own database file but shares the cluster id and key, and the shared
 * cloudReachable flow cuts every host off the cloud at once. The first test waits for a single
 * leader, seeds it, joins a ticket and checks every host, then routes a follower's app through the
 * loopback proxy to the leader. The second test checks that a stopped advertiser leaves the
 * discovered peers.
 */
package io.pelvenor.host

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.election.QuorumHostConfig
import io.pelvenor.host.mdns.MdnsAdvertiser
import io.pelvenor.host.mdns.MdnsDiscoverer
import io.pelvenor.host.replication.ReplicationSnapshot
import io.pelvenor.host.replication.SnapshotDeviceSession
import io.pelvenor.host.replication.SnapshotQueue
import io.pelvenor.host.replication.sha256Hex
import io.pelvenor.host.server.NativeLocalProxy
import io.pelvenor.host.server.localDeviceProofKey
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class QuorumClusterTest {
    /**
     * The cluster id is random for each test instance, so runs do not share a cluster.
     */
    private val clusterId = UUID.randomUUID().toString()
    /**
     * One shared key is used for the quorum config and for the local proof key below.
     */
    private val key = "5c".repeat(32)
    private val ids = listOf("h1", "h2", "h3")
    /**
     * Binding port 0 and closing the socket yields a free port that each host binds later.
     */
    private val ports = ids.associateWith { ServerSocket(0).use { it.localPort } }
    private val origins = ports.mapValues { "http://127.0.0.1:${it.value}" }
    private val cloudReachable = MutableStateFlow(true)
    private val dir = Files.createTempDirectory("cluster").toFile()
    private val http = HttpClient(CIO)

    /**
     * Every host lists all three ids as members and resolves peers through the origins map. mDNS
     * advertising is off.
     */
    private fun host(id: String) = PelvenorHost(HostConfig(
        port = ports.getValue(id),
        deviceSessionId = id,
        driverFactory = DriverFactory(dir.resolve("$id.db").path),
        quorum = QuorumHostConfig(clusterId, ids.toSet(), key, peerOrigin = { origins[it] }),
        advertiseMdns = false,
        cloudReachable = cloudReachable,
    ))

    /**
     * Each host's session stores sha256Hex of token-<id>, so the bearer token-<id> matches that
     * host's own session.
     */
    private val baseline = ReplicationSnapshot(
        queues = listOf(SnapshotQueue("q1", "Main", "main", "ACTIVE", 0, "loc", "t", "t")),
        deviceSessions = ids.map { SnapshotDeviceSession(it, "desk", sha256Hex("token-$it"), "t", "t") },
    )

    private fun snapshotUrl(base: String) = "$base/queueSnapshot?input=" + """{"queueId":"q1"}""".encodeURLParameter()

    @Test
    fun `three hosts elect one leader that commits on all and serves the local proxy`() = runBlocking<Unit> {
        val hosts = ids.map(::host)
        hosts.forEach { it.start() }
        try {
            // Exactly one host must hold quorum before the test goes on.
            eventually { hosts.count { it.hasQuorum } == 1 }
            val leader = hosts.single { it.hasQuorum }
            // Only the leader receives the baseline. The loop below then shows that the queue and
            // the join reached all three hosts.
            leader.installCloudSnapshot(baseline)
            cloudReachable.value = false

            val joined = http.post("${origins.getValue(leader.deviceSessionId)}/trpc/joinQueue") {
                contentType(ContentType.Application.Json)
                setBody("""{"queueId":"q1"}""")
            }
            assertEquals(200, joined.status.value, joined.bodyAsText())
            // Each host is asked with its own token and must report the one waiting ticket.
            for (id in ids) eventually {
                http.get(snapshotUrl("${origins.getValue(id)}/trpc")) { bearerAuth("token-$id") }.bodyAsText().contains("\"waitingCount\":1")
            }

            // A follower's own app reaches the leader through its loopback proxy with a local backend proof.
            val follower = ids.first { it != leader.deviceSessionId }
            // clientProofKey is derived from the shared key, the cluster id, the follower's id and
            // its token hash.
            val configuration = NativeLocalConfiguration(
                id = follower, locationId = "loc", clusterId = clusterId, canHostBackup = true, memberIds = ids,
                hosts = ids.mapIndexed { index, id -> NativeHostIdentity(id, index + 1) },
                clientProofKey = localDeviceProofKey(key, clusterId, follower, sha256Hex("token-$follower")),
                authenticationKey = key,
            )
            val selector = NativeLocalSelector()
            val destination = assertNotNull(selector.select(configuration, origins))
            // The selector must pick the leader as the destination.
            assertEquals(leader.deviceSessionId, destination.hostId)
            val proxy = NativeLocalProxy("http://localhost:5100", { "cloud-token" })
            proxy.start()
            val backend = assertNotNull(proxy.select(destination))
            // A request from that origin is forwarded to the leader and sees the waiting ticket.
            val forwarded = http.get(snapshotUrl(backend.apiUrl)) {
                header("Origin", "http://localhost:5100")
                bearerAuth("cloud-token")
            }
            assertTrue("\"waitingCount\":1" in forwarded.bodyAsText(), forwarded.bodyAsText())
            // Any other Origin is refused with 403, even with the same bearer token.
            val foreign = http.get(snapshotUrl(backend.apiUrl)) {
                header("Origin", "https://elsewhere.example")
                bearerAuth("cloud-token")
            }
            assertEquals(403, foreign.status.value)
            proxy.stop()
            selector.close()
        } finally {
            // The hosts are stopped even when an assertion fails.
            hosts.forEach { it.stop() }
        }
    }

    @Test
    fun `a host that leaves the network is dropped from the discovered peers`() = runBlocking<Unit> {
        // Advertises h9, waits until it is discovered, stops the advertiser and waits for h9 to
        // leave the peer set.
        val discoverer = MdnsDiscoverer().apply { start() }
        val advertiser = MdnsAdvertiser("h9", "pelvenor-h9").apply { start(8787, 1, 1) }
        try {
            eventually { "h9" in discoverer.peers.value }
            advertiser.stop()
            eventually { "h9" !in discoverer.peers.value }
        } finally {
            advertiser.stop()
            discoverer.stop()
        }
    }
}
