package io.pelvenor.host.db

import app.cash.sqldelight.db.SqlDriver

/** Creates the quorum state, log and checkpoint tables if they are missing. */
fun migrateQuorumTables(driver: SqlDriver) {
  // IF NOT EXISTS makes reruns harmless but never alters an existing table, so existing tables
  // keep their old columns. The singleton CHECK limits each state table to one row.
  listOf(
      """CREATE TABLE IF NOT EXISTS QuorumState (
    singleton INTEGER NOT NULL PRIMARY KEY CHECK (singleton = 1),
    membership TEXT NOT NULL, term INTEGER NOT NULL DEFAULT 0,
    votedFor TEXT, commitIndex INTEGER NOT NULL DEFAULT 0,
    appliedIndex INTEGER NOT NULL DEFAULT 0,
    baselineReady INTEGER NOT NULL DEFAULT 0
)""",
      "CREATE TABLE IF NOT EXISTS QuorumEntry (\n    logIndex INTEGER NOT NULL PRIMARY KEY, term INTEGER NOT NULL, command TEXT NOT NULL\n)",
      """CREATE TABLE IF NOT EXISTS QuorumCheckpoint (
    singleton INTEGER NOT NULL PRIMARY KEY CHECK (singleton = 1),
    logIndex INTEGER NOT NULL, term INTEGER NOT NULL, payload TEXT NOT NULL
)""",
    )
    .forEach { driver.execute(null, it, 0) }
}

/** Creates the gated queue table if it is missing. */
fun migrateGatedQueueTable(driver: SqlDriver) {
  driver.execute(null, "CREATE TABLE IF NOT EXISTS GatedQueue (queueId TEXT NOT NULL PRIMARY KEY)", 0)
}
