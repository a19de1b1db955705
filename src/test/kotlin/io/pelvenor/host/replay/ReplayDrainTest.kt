/*
 * Tests the replay drain. `ReplayLogger` appends procedure calls to the host database.
 * `ReplayDrainLoop` then uploads the unapplied rows through `KtorReplayUploader` to a Ktor test
 * server's replay endpoint, and marks each row applied or rejected from the server's answer. The
 * drain reports how many rows were applied and rejected, how many still wait, and, when an upload
 * fails, why it stopped.
 */
package io.pelvenor.host.replay

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ReplayDrainTest {
    /**
     * A fresh database for each test instance, so rows from one test never reach the other test's
     * drain.
     */
    private val db = HostDatabase(DriverFactory(Files.createTempDirectory("replay").resolve("h.db").toString()).createDriver())

    @Test
    fun `logged rows are uploaded and marked applied or rejected`() = testApplication {
        routing {
            post("/trpc/replay.mutation") {
                val body = call.receiveText()
                // The fake endpoint applies any body naming joinQueue and rejects everything else
                // with a reason, so of the two rows one is applied and the other rejected.
                val data = if ("\"joinQueue\"" in body) """{"applied":true}""" else """{"applied":false,"rejectedReason":"ticket gone"}"""
                call.respondText("""{"result":{"data":$data}}""")
            }
        }
        val logger = ReplayLogger(db, "host-1")
        val joined = logger.append("joinQueue", """{"queueId":"q1"}""")
        val skipped = logger.append("skipTicket", """{"ticketId":"t1"}""")

        // The test client negotiates content with the uploader's own JSON configuration.
        val http = createClient { install(ContentNegotiation) { json(KtorReplayUploader.CLIENT_JSON) } }
        val loop = ReplayDrainLoop(db, KtorReplayUploader(http, "http://localhost", "device-token"), "host-1")
        val result = loop.drain()

        assertEquals(1, result.applied)
        assertEquals(1, result.rejected)
        assertEquals(0L, result.remaining)
        val queries = db.replayLogQueriesQueries
        // An applied row keeps a null reason and gains an applied time, while a rejected row
        // stores the server's reason.
        assertNull(queries.selectByIdempotencyKey(joined.idempotencyKey).executeAsOne().rejectedReason)
        assertNotNull(queries.selectByIdempotencyKey(joined.idempotencyKey).executeAsOne().appliedToCloudAt)
        assertEquals("ticket gone", queries.selectByIdempotencyKey(skipped.idempotencyKey).executeAsOne().rejectedReason)
    }

    @Test
    fun `an unreachable cloud leaves the rows for the next drain`() = testApplication {
        // Every replay upload gets a 502 response.
        routing { post("/trpc/replay.mutation") { call.respondText("down", status = io.ktor.http.HttpStatusCode.BadGateway) } }
        ReplayLogger(db, "host-1").append("joinQueue", """{"queueId":"q1"}""")
        val http = createClient { install(ContentNegotiation) { json(KtorReplayUploader.CLIENT_JSON) } }
        val result = ReplayDrainLoop(db, KtorReplayUploader(http, "http://localhost", "device-token"), "host-1").drain()
        // The stop reason is the status written as "http 502", and the row stays unapplied for a
        // later drain.
        assertEquals("http 502", result.stoppedReason)
        assertEquals(1L, result.remaining)
    }
}
