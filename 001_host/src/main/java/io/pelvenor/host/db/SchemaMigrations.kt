package io.pelvenor.host.db

import app.cash.sqldelight.db.SqlDriver

/**
 * Adds the epochId column to ReplayLog. Idempotent: a "duplicate column" error
 * is swallowed so re-running on an already-migrated database is safe; any other
 * error is rethrown.
 */
public fun migrateReplayLogEpochColumn(driver: SqlDriver) {
  try {
    driver.execute(null, "ALTER TABLE ReplayLog ADD COLUMN epochId TEXT", 0)
  } catch (error: Throwable) {
    val message = error.message.orEmpty()
    if (!message.contains("duplicate column", ignoreCase = true)) throw error
  }
}
