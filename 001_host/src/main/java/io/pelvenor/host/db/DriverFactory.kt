package io.pelvenor.host.db

import app.cash.sqldelight.db.SqlDriver
import java.io.File
import org.sqlite.SQLiteDataSource

class DriverFactory(
    private val dbPath: String = "pelvenor-host.db",
) {
    fun createDriver(): SqlDriver {
        val source = SQLiteDataSource()
        source.url = "jdbc:sqlite:${File(dbPath).absolutePath}"
        // SqliteJdbcDriver holds this connection open for its whole lifetime.
        val conn = source.connection
        // SQLite leaves foreign key enforcement off by default; turn it on
        // for the connection the driver uses.
        conn.createStatement().use { st -> st.execute("PRAGMA foreign_keys = ON") }

        val driver = SqliteJdbcDriver(conn)
        HostDatabase.Schema.create(driver)
        migrateReplayLogEpochColumn(driver)
        return driver
    }
}
