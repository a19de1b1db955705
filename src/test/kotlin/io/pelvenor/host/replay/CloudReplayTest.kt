package io.pelvenor.host.replay

import io.pelvenor.host.NativeCloudClient
import io.pelvenor.host.NativeCloudResult
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.procedures.JoinQueueInput
import io.pelvenor.host.procedures.joinQueue
import io.pelvenor.host.server.joinReplayInput
import io.pelvenor.stubs.CloudStandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CloudReplayTest {
    @Test
    fun `an offline join reaches the cloud and its row is marked applied`() = runBlocking<Unit> {
        val cloud = CloudStandIn(Files.createTempDirectory("cloud").toFile()).apply { start() }
        val origin = "http://127.0.0.1:${cloud.port}"
        val (_, token) = cloud.mintDevice("desk")
        val db = HostDatabase(DriverFactory(Files.createTempDirectory("host").resolve("h.db").toString()).createDriver())
        db.queueQueriesQueries.insertQueue(cloud.queueId, "Main", "main", "ACTIVE", 0, cloud.locationId, "t", "t")
        val logger = ReplayLogger(db, "host-1")
        val input = """{"queueId":"${cloud.queueId}"}"""
        val joined = joinQueue(db, JoinQueueInput(cloud.queueId)).getOrThrow()
        val key = logger.append("joinQueue", joinReplayInput(input, joined)).idempotencyKey

        val http = defaultReplayHttpClient("PelvenorDesktop/1.8.0")
        val result = ReplayDrainLoop(db, KtorReplayUploader(http, origin, token), "host-1").drain()
        http.close()

        assertEquals(1, result.applied)
        assertNotNull(db.replayLogQueriesQueries.selectByIdempotencyKey(key).executeAsOne().appliedToCloudAt)
        val snapshot = NativeCloudClient(origin).use { it.query("devices.backupSnapshot", token) }
        val cloudState = assertIs<NativeCloudResult.Success>(snapshot).data.toString()
        assertTrue(joined.ticketId in cloudState && joined.output.hash in cloudState, cloudState)
        cloud.stop()
    }
}
