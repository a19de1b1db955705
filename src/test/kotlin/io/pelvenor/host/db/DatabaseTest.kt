/*
 * Checks the SQLite schema that the host driver opens. A database file created through plain JDBC
 * with an older column set must be upgraded when it is reopened, so that the newer insert and
 * select queries work. The queue and replay-log queries must also move rows through their states.
 * Each test uses its own file in a shared temp folder and closes the driver at the end.
 */
package io.pelvenor.host.db

import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DatabaseTest {
    private val dir = Files.createTempDirectory("pelvenor-db").toFile()

    @Test
    fun `an older database file gains the new columns when it is reopened`() {
        val file = dir.resolve("old.db")
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { conn ->
            conn.createStatement().use {
                // Only these columns exist in the old file: DeviceSession has no queueId and
                // ReplayLog has no epochId. The assertions below on "q1" and "e1" therefore hold
                // only if opening through `DriverFactory` adds them.
                it.execute("CREATE TABLE DeviceSession (id TEXT PRIMARY KEY, deviceType TEXT, tokenHash TEXT, createdAt TEXT, updatedAt TEXT)")
                it.execute("CREATE TABLE ReplayLog (idempotencyKey TEXT PRIMARY KEY, hostDeviceSid TEXT, term INTEGER, procedure TEXT, inputJson TEXT, originatedAt TEXT, appliedToCloudAt TEXT, rejectedReason TEXT)")
            }
        }
        // The raw JDBC connection is closed before this, so this open is the one that must migrate
        // the file.
        val driver = DriverFactory(file.path).createDriver()
        val db = HostDatabase(driver)
        db.deviceSessionQueriesQueries.insertAssignedDeviceSession("d1", "desk", "h1", "t", "t", "q1", "x")
        db.replayLogQueriesQueries.insertReplayEntry("k1", "host", 1, "joinQueue", "{}", "t", "e1")
        assertEquals("q1", db.deviceSessionQueriesQueries.findByTokenHash("h1").executeAsOne().queueId)
        assertEquals("e1", db.replayLogQueriesQueries.selectByIdempotencyKey("k1").executeAsOne().epochId)
        driver.close()
    }

    @Test
    fun `queue counter and replay rows move through their states`() {
        val driver = DriverFactory(dir.resolve("new.db").path).createDriver()
        val db = HostDatabase(driver)
        val queues = db.queueQueriesQueries
        queues.insertQueue("q1", "Main", "main", "ACTIVE", 0, "loc", "t", "t")
        // The queue is inserted with a counter of 0, and one increment leaves it at 1.
        queues.incrementTicketNumber("t2", "q1")
        assertEquals(1L, queues.selectById("q1").executeAsOne().nextTicketNumber)

        val replay = db.replayLogQueriesQueries
        // "...00Z" is later than "...00.5Z" in time, though not as text.
        replay.insertReplayEntry("b", "host", 1, "joinQueue", "{}", "2026-01-01T00:00:01Z", null)
        replay.insertReplayEntry("a", "host", 1, "joinQueue", "{}", "2026-01-01T00:00:00.5Z", null)
        replay.insertReplayEntry("c", "host", 1, "callNext", "{}", "2026-01-01T00:00:02Z", null)
        // The arguments are limit then offset. (2, 0) yields the two earliest rows, a at 00.5 s
        // then b at 01 s, and (2, 2) yields only the remaining c.
        assertEquals(listOf("a", "b"), replay.selectUnappliedPage(2, 0).executeAsList().map { it.idempotencyKey })
        assertEquals(listOf("c"), replay.selectUnappliedPage(2, 2).executeAsList().map { it.idempotencyKey })

        replay.markApplied("2026-01-02T00:00:00Z", "a")
        replay.markRejected("2026-01-02T00:00:00Z", "http 400", "b")
        // Applied and rejected rows both leave the unapplied set, so of the three rows only c is
        // counted.
        assertEquals(1L, replay.countUnapplied().executeAsOne())
        assertEquals("http 400", replay.selectByIdempotencyKey("b").executeAsOne().rejectedReason)
        assertNull(replay.selectByIdempotencyKey("c").executeAsOne().appliedToCloudAt)
        driver.close()
    }
}
