package io.pelvenor.host.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import org.sqlite.SQLiteDataSource
import java.io.File

/**
 * Creates a SQLDelight driver backed by sqlite-jdbc and manages the voter
 * marker file kept beside the database.
 */
class DriverFactory(
    private val dbPath: String = "pelvenor-host.db",
) {
    /**
     * Canonical path of the database file, used as its lock key.
     */
    val lockKey: String
        get() = File(dbPath).canonicalPath

    /**
     * Checks the voter marker file beside the database against this identity
     * and returns the resulting vote floor.
     */
    fun protectQuorumIdentity(
        identity: String,
        statePresent: Boolean,
        term: Long = 0,
        votedFor: String? = null,
    ): QuorumVoteFloor =
        protectQuorumMarker(File("${File(dbPath).absolutePath}.voter"), identity, statePresent, term, votedFor)

    /**
     * Records the term and vote in the voter marker file.
     */
    fun persistQuorumVote(term: Long, candidate: String?) =
        persistQuorumMarkerVote(File("${File(dbPath).absolutePath}.voter"), term, candidate)

    /**
     * Opens the existing database read-only, verifies its integrity and
     * returns its storage-birth id, or null when it has no binding table.
     */
    fun inspectStorageBirth(): String? {
        val file = File(dbPath).absoluteFile
        // SQLite opens a zero-length file as an empty database, so it is rejected here rather than
        // reported as having no binding.
        check(file.isFile && file.length() > 0) { "Expected writer database is missing" }
        val dataSource = SQLiteDataSource()
        // Read-only URI, so inspection never writes to or creates the file. The raw path keeps
        // characters such as spaces percent-encoded, as the URI form requires.
        dataSource.url = "jdbc:sqlite:file:${file.toURI().rawPath}?mode=ro"
        dataSource.connection.use { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("PRAGMA quick_check").use { rows ->
                    check(rows.next() && rows.getString(1) == "ok") { "Writer database is corrupt" }
                }
                // Checked first because selecting from a missing table throws instead of returning
                // no rows.
                val hasBinding = statement.executeQuery(
                    "SELECT 1 FROM sqlite_master WHERE name = 'ReservationStorageBinding'",
                ).use { rows -> rows.next() }
                if (!hasBinding) return null
                return statement.executeQuery(
                    "SELECT storageBirthId FROM ReservationStorageBinding WHERE id = 1",
                ).use { rows -> if (rows.next()) rows.getString(1) else null }
            }
        }
    }

    fun createDriver(): SqlDriver {
        val dataSource = SQLiteDataSource()
        dataSource.url = "jdbc:sqlite:${File(dbPath).absolutePath}"
        val connection = dataSource.connection
        // SQLite keeps foreign-key enforcement per connection and off by default, so it is set on
        // the very connection the driver wraps.
        connection.createStatement().use { it.execute("PRAGMA foreign_keys = ON") }
        // Full synchronous mode so committed writes are flushed to disk.
        connection.createStatement().use { it.execute("PRAGMA synchronous = FULL") }
        val driver = SqliteJdbcDriver(connection)
        // Measured before the schema is created, so it reflects the file as opened: true only when
        // no ReplayLog table existed yet.
        val fresh = driver.executeQuery(
            identifier = null,
            sql = "SELECT COUNT(*) FROM sqlite_master WHERE name = 'ReplayLog'",
            mapper = { cursor ->
                cursor.next()
                QueryResult.Value(cursor.getLong(0) == 0L)
            },
            parameters = 0,
        ).value
        HostDatabase.Schema.create(driver)
        establishReservationHistory(driver, fresh = fresh)
        // Migrations for database files created by older schemas.
        migrateReplayLogEpochColumn(driver)
        migrateDeviceSessionAssignment(driver)
        return driver
    }
}
