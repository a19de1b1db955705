package io.pelvenor.host

import app.cash.sqldelight.db.SqlDriver

/** Closes the host's SQLite driver on stop. */
internal class CloseDriver(private val driver: SqlDriver?) : suspend () -> Unit {
    override suspend fun invoke() {
        // A host that never opened a driver has nothing to close.
        driver?.close()
    }
}
