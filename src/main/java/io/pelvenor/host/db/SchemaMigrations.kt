package io.pelvenor.host.db

import app.cash.sqldelight.db.SqlDriver

/**
 * Additive column migration. SQLite has no `ADD COLUMN IF NOT EXISTS`, so the ALTER is executed
 * and a "duplicate column" failure is treated as already applied; any other error propagates.
 */
fun migrateReplayLogEpochColumn(driver: SqlDriver) {
    val error = runCatching {
        driver.execute(null, "ALTER TABLE ReplayLog ADD COLUMN epochId TEXT", 0)
    }.exceptionOrNull() ?: return
    // A failure with no message counts as a real error and is rethrown.
    val isDuplicateColumn = error.message?.contains("duplicate column", ignoreCase = true) ?: false
    if (!isDuplicateColumn) throw error
}

/**
 * Establishes the reservation history, at 1 for a fresh instance and 0 otherwise.
 */
fun establishReservationHistory(driver: SqlDriver, fresh: Boolean) {
    val db = HostDatabase(driver)
    db.reservationGuardQueriesQueries.establishHistory(if (fresh) 1L else 0L)
}

/**
 * Adds the DeviceSession assignment columns, treating a "duplicate column" failure as already
 * applied; any other error propagates.
 */
fun migrateDeviceSessionAssignment(driver: SqlDriver) {
    // Each column is tried on its own, so a run that added queueId but not expiresAt finishes on
    // the next call.
    for (column in listOf("queueId", "expiresAt")) {
        val error = runCatching {
            driver.execute(null, "ALTER TABLE DeviceSession ADD COLUMN $column TEXT", 0)
        }.exceptionOrNull() ?: continue
        // Only a "duplicate column" failure is skipped; a null message rethrows.
        if (error.message?.contains("duplicate column", ignoreCase = true) != true) throw error
    }
}
