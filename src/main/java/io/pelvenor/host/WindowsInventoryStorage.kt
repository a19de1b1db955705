/*
 * Keeps a map of expected storage entries as one JSON payload in a single-row SQLite table next to
 * a legacy path. Reads and writes both start with exists, which tells apart an inventory that was
 * never created from one that is missing or was left behind by the legacy writer. Both then verify
 * the schema and version and force WAL journaling with FULL sync. A write inserts the row on first
 * creation and updates it afterwards, all in one transaction. Both public methods synchronize on
 * the instance and share the observed flag.
 */
package io.pelvenor.host

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.sql.Connection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.sqlite.SQLiteDataSource

/**
 * The Boolean passed to connect allows creation: true opens with mode rwc, false with rw.
 */
internal class WindowsInventoryStorage(
    private val legacy: File,
    private val connect: (File, Boolean) -> Connection = ::openInventoryConnection
) : NativeInventoryStorage {
    /**
     * For example, /data/inv becomes /data/inv.sqlite.
     */
    private val file = File("${legacy.absolutePath}.sqlite")
    /**
     * Once set, a missing database is an error rather than an empty inventory.
     */
    private var observed = false

    private fun present(file: File): Boolean {
        val final = file.toPath()
        // NOFOLLOW_LINKS makes a dangling symlink count as present.
        return Files.exists(final, LinkOption.NOFOLLOW_LINKS)
    }

    // Leftover sidecar files, or a database seen before, mean the inventory went missing rather than never existed.
    private fun exists(): Boolean {
        // This is checked first, so a legacy file blocks use even when the database exists.
        if (present(legacy)) error("Legacy writer inventory requires explicit recovery; evidence is retained")
        if (present(file)) {
            observed = true
            // A zero-length file is rejected rather than treated as absent.
            check(file.isFile && file.length() > 0) { "Writer inventory is empty or invalid" }
            return true
        }
        if (observed ||
            listOf("-wal", "-shm", "-journal").any { present(File("${file.absolutePath}$it")) }) {
            error("Expected writer inventory is missing")
        }
        return false
    }

    @Synchronized
    override fun read(): Map<String, ExpectedStorage> {
        // Only a never-created inventory reads as empty.
        if (!exists()) return emptyMap()
        return connect(file, false).use { connection ->
            connection.verifySchema()
            durable(connection)
            connection.readEntries()
        }
    }

    @Synchronized
    override fun write(entries: Map<String, ExpectedStorage>) {
        // Validating first means invalid input never creates a file.
        entries.validate()
        val existing = exists()
        if (!existing) {
            requireNotNull(file.parentFile).also {
                // mkdirs returns false when the directory already exists, and isDirectory accepts
                // that case.
                check(it.mkdirs() || it.isDirectory)
            }
        }
        observed = true
        try {
            connect(file, !existing).use { connection ->
                if (existing) {
                    connection.verifySchema()
                    // The result is discarded; this read only makes a corrupt or invalid store
                    // fail instead of being overwritten.
                    connection.readEntries()
                }
                durable(connection)
                connection.autoCommit = false
                if (!existing) {
                    connection.createStatement().use { statement ->
                        statement.execute(SCHEMA)
                        statement.execute("PRAGMA user_version = $VERSION")
                    }
                }
                val payload = Json.encodeToString(entries)
                // The size is counted in UTF-8 bytes, matching the blob-length check in
                // readEntries.
                check(payload.toByteArray(Charsets.UTF_8).size <= MAX_PAYLOAD) { "Writer inventory exceeds its bound" }
                connection.prepareStatement(
                    if (existing) "UPDATE inventory SET payload = ? WHERE id = 1"
                    else "INSERT INTO inventory(id, payload) VALUES (1, ?)"
                ).use { statement ->
                    statement.setString(1, payload)
                    check(statement.executeUpdate() == 1) { "Writer inventory update failed" }
                }
                connection.commit()
            }
        } catch (exc: Exception) {
            // A failed first write leaves a file without schema or version: remove it, so that the
            // inventory still never existed.
            if (!existing) {
                observed = false
                // The empty suffix removes the database file itself along with its sidecar files.
                listOf("", "-wal", "-shm", "-journal").forEach {
                    Files.deleteIfExists(File("${file.absolutePath}$it").toPath())
                }
            }
            throw exc
        }
    }

    /**
     * Requires exactly one row with a non-null first column and returns it as text, for example
     * "wal".
     */
    private fun Connection.scalar(sql: String): String = createStatement().use { statement ->
        statement.executeQuery(sql).use { result ->
            check(result.next()) { "Writer inventory query returned no result" }
            val value = requireNotNull(result.getString(1))
            check(!result.next()) { "Writer inventory query returned multiple results" }
            value
        }
    }

    private fun durable(connection: Connection) {
        // Setting journal_mode returns the resulting mode, so a refusal shows up as a value other
        // than "wal".
        check(connection.scalar("PRAGMA journal_mode = WAL").equals("wal", true)) { "Writer inventory requires WAL" }
        connection.createStatement().use { it.execute("PRAGMA synchronous = FULL") }
        check(connection.scalar("PRAGMA journal_mode").equals("wal", true) &&
            connection.scalar("PRAGMA synchronous") == "2") { "Writer inventory requires WAL and FULL synchronization" }
    }

    private fun Connection.verifySchema() {
        // A healthy database gives the single row "ok". Several problem rows make scalar throw.
        check(scalar("PRAGMA quick_check") == "ok") { "Writer inventory is corrupt" }
        check(scalar("PRAGMA user_version") == VERSION.toString()) { "Unknown writer inventory version" }
        // Exactly one non-internal object may exist, and its stored CREATE text must equal SCHEMA
        // exactly.
        check(
            scalar("SELECT count(*) FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'") == "1" &&
                scalar("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = 'inventory'") == SCHEMA
        ) { "Unknown writer inventory schema" }
    }

    private fun Connection.readEntries(): Map<String, ExpectedStorage> {
        check(scalar("SELECT count(*) FROM inventory") == "1") { "Writer inventory is incomplete" }
        // The byte length is checked before the text is loaded, which bounds the read.
        val size = scalar("SELECT length(CAST(payload AS BLOB)) FROM inventory WHERE id = 1").toLong()
        check(size in 1..MAX_PAYLOAD.toLong()) { "Writer inventory payload is invalid" }
        val payload = scalar("SELECT payload FROM inventory WHERE id = 1")
        return Json.decodeFromString<Map<String, ExpectedStorage>>(payload).also { it.validate() }
    }

    private fun Map<String, ExpectedStorage>.validate() {
        check(isNotEmpty() && all { (identity, storage) ->
            val cluster = storage.cluster ?: storage.session
            identity == "$cluster:${storage.session}" && storage.birth.isNotBlank() &&
                storage.location.isNotBlank() &&
                storage.session.isNotBlank() &&
                storage.periods.isNotEmpty() && storage.periods.all(String::isNotBlank)
        }) { "Writer inventory contains invalid identities or periods" }
    }

    private companion object {
        /**
         * This is 4,194,304 bytes.
         */
        const val MAX_PAYLOAD = 4 * 1024 * 1024
        private const val VERSION = 1
        private const val SCHEMA =
            "CREATE TABLE inventory (id INTEGER PRIMARY KEY CHECK(id = 1), payload TEXT NOT NULL)"
    }
}

private fun openInventoryConnection(file: File, create: Boolean): Connection =
    SQLiteDataSource().apply {
        // rawPath keeps percent-encoding. Mode rw fails on a missing file.
        url = "jdbc:sqlite:file:${file.toURI().rawPath}?mode=${if (create) "rwc" else "rw"}"
    }.connection
