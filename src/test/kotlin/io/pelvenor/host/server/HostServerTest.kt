/*
 * Tests the host's Ktor server as set up by `configureServer`, with a one-member quorum, host-1,
 * over a temp SQLite database. `module` seeds a queue and two device sessions stored under the
 * SHA-256 hashes of their tokens. It then wires the quorum store, commands, node, authentication
 * and runtime, and returns the application setup. The tests send tRPC-style HTTP requests and open
 * a WebSocket subscription, pushing events through the shared `EventBus`. The last test calls the
 * quorum commands' checkpoint functions without a server.
 */
package io.pelvenor.host.server

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.election.QuorumAuthentication
import io.pelvenor.host.election.QuorumNode
import io.pelvenor.host.election.QuorumRuntime
import io.pelvenor.host.election.QuorumStore
import io.pelvenor.host.election.QuorumTransport
import io.pelvenor.host.procedures.JoinQueueInput
import io.pelvenor.host.procedures.joinQueue
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.sha256Hex
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HostServerTest {
    /**
     * The database, event bus and cluster id are shared by the module and the test body, so rows
     * inserted and events emitted in a test reach the running server.
     */
    private val db = HostDatabase(DriverFactory(Files.createTempDirectory("srv").resolve("h.db").toString()).createDriver())
    private val eventBus = EventBus()
    private val clusterId = UUID.randomUUID().toString()

    private fun module(): io.ktor.server.application.Application.() -> Unit {
        db.queueQueriesQueries.insertQueue("q1", "Main", "main", "ACTIVE", 0, "loc", "t", "t")
        // Sessions hold only the hash, so requests authenticate with the raw strings desk-token
        // and display-token.
        db.deviceSessionQueriesQueries.insertDeviceSession("desk-1", "desk", sha256Hex("desk-token"), "t", "t")
        db.deviceSessionQueriesQueries.insertDeviceSession("display-1", "display", sha256Hex("display-token"), "t", "t")
        // One 64-character key, with the cluster id, goes to both the quorum and the local device
        // authentication.
        val key = "ab".repeat(32)
        val store = QuorumStore(db, setOf("host-1"), clusterId)
        val commands = QuorumCommands(db, ReplayLogger(db, "host-1"), eventBus, "host-1", clusterId, { true }, store)
        val node = QuorumNode("host-1", setOf("host-1"), store, commands::apply, commands::makeCheckpoint, commands::applyCheckpoint)
        val quorumAuthentication = QuorumAuthentication(setOf("host-1"), key, clusterId)
        // host-1 is the only member, and the transport's lambda returns null whatever it is asked.
        val runtime = QuorumRuntime(node, quorumAuthentication, QuorumTransport("host-1", quorumAuthentication) { null })
        val authentication = LocalDeviceAuthentication(db, "host-1", clusterId, key)
        return configureServer(db, eventBus, authentication, ServerOptions(runtime, commands, { true }, ConnectionTracker()))
    }

    /**
     * GET calls carry their input as URL-encoded JSON in the input query parameter.
     */
    private fun input(json: String) = "?input=" + json.encodeURLParameter()

    @Test
    fun `desks read the queue and customers read their ticket`() = testApplication {
        application(module())
        // The ticket is added through the procedure rather than over HTTP, so the snapshot reads
        // one waiting ticket.
        val joined = joinQueue(db, JoinQueueInput("q1")).getOrThrow()
        val snapshot = client.get("/trpc/queueSnapshot" + input("""{"queueId":"q1"}""")) { bearerAuth("desk-token") }
        assertEquals(HttpStatusCode.OK, snapshot.status)
        assertTrue(""""waitingCount":1""" in snapshot.bodyAsText())

        val anonymous = client.get("/trpc/queueSnapshot" + input("""{"queueId":"q1"}"""))
        // A request without a bearer token and one with an unknown token both get 401.
        assertEquals(HttpStatusCode.Unauthorized, anonymous.status)
        val wrongToken = client.get("/trpc/queueSnapshot" + input("""{"queueId":"q1"}""")) { bearerAuth("other") }
        assertEquals(HttpStatusCode.Unauthorized, wrongToken.status)

        // Reading a ticket by its hash needs no token, and the only ticket is at position 0.
        val ticket = client.get("/trpc/ticketByHash" + input("""{"hash":"${joined.output.hash}"}"""))
        assertEquals(HttpStatusCode.OK, ticket.status)
        assertTrue(""""position":0""" in ticket.bodyAsText())

        // Offline writes wait for the quorum and the cloud outage.
        val write = client.post("/trpc/joinQueue")
        assertEquals(HttpStatusCode.ServiceUnavailable, write.status)
    }

    @Test
    fun `a display subscribed to a queue receives its events`() = testApplication {
        application(module())
        val ws = createClient { install(WebSockets) }
        // The bearer token travels in the WebSocket subprotocol header after a fixed prefix, and
        // the display's token matches its seeded session.
        ws.webSocket("/queue/q1/ws?role=display", request = { header("Sec-WebSocket-Protocol", "pelvenor.bearer.display-token") }) {
            // The server sends a connected frame, then a subscribed frame, and only then the
            // emitted event; the receives below check that order.
            assertTrue("server:connected" in (incoming.receive() as Frame.Text).readText())
            assertTrue("queue:subscribed" in (incoming.receive() as Frame.Text).readText())
            // Emitting on the shared bus for q1 reaches this subscriber as a queue:ticket event
            // carrying the ticket id.
            eventBus.emit("q1", QueueEventPayload.Joined("t1"))
            val event = (incoming.receive() as Frame.Text).readText()
            assertTrue(""""event":"queue:ticket"""" in event && """"ticketId":"t1"""" in event, event)
        }
    }

    @Test
    fun `a checkpoint ungates a queue that its leader no longer gates`() {
        val commands = QuorumCommands(db, ReplayLogger(db, "host-1"), eventBus, "host-1", clusterId, { true },
            QuorumStore(db, setOf("host-1"), clusterId))
        // The checkpoint is taken before q1 is gated, so it lists no gated queue, and applying it
        // must clear the gate inserted afterwards.
        val checkpoint = commands.makeCheckpoint()
        db.gatedQueueQueriesQueries.insertGated("q1")
        commands.applyCheckpoint(checkpoint)
        assertEquals(emptyList(), db.gatedQueueQueriesQueries.selectAll().executeAsList())
    }
}
