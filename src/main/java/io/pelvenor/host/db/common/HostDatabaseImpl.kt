/*
 * Wires one SqlDriver into a query object per table group and exposes them through HostDatabase,
 * with transaction handling inherited from TransacterImpl. The nested Schema object builds the
 * whole layout at version 1 by running CREATE TABLE and CREATE INDEX statements in a fixed order.
 * Each statement is guarded with IF NOT EXISTS, so create can run again on an existing database
 * without error, but it then skips tables already present. Migration does nothing, so a column
 * change never reaches an existing file. The two KClass extensions at the end give callers the
 * schema and a new instance without naming the implementation class.
 */
package io.pelvenor.host.db.common

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import io.pelvenor.host.db.DeviceSessionQueriesQueries
import io.pelvenor.host.db.GatedQueueQueriesQueries
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.QueueQueriesQueries
import io.pelvenor.host.db.QuorumQueriesQueries
import io.pelvenor.host.db.ReplayLogQueriesQueries
import io.pelvenor.host.db.ReservationGuardQueriesQueries
import io.pelvenor.host.db.TicketQueriesQueries
import kotlin.reflect.KClass

/**
 * Every query object below gets the same driver that TransacterImpl holds, so statements from
 * different query groups can run inside one transaction opened on this instance.
 */
internal class HostDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
  HostDatabase {
  public override val deviceSessionQueriesQueries: DeviceSessionQueriesQueries =
    DeviceSessionQueriesQueries(driver)

  public override val gatedQueueQueriesQueries: GatedQueueQueriesQueries =
    GatedQueueQueriesQueries(driver)

  public override val queueQueriesQueries: QueueQueriesQueries = QueueQueriesQueries(driver)

  public override val quorumQueriesQueries: QuorumQueriesQueries = QuorumQueriesQueries(driver)

  public override val replayLogQueriesQueries: ReplayLogQueriesQueries =
    ReplayLogQueriesQueries(driver)

  public override val reservationGuardQueriesQueries: ReservationGuardQueriesQueries =
    ReservationGuardQueriesQueries(driver)

  public override val ticketQueriesQueries: TicketQueriesQueries = TicketQueriesQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1. Because migrate is a no-op, raising this number alone would alter no existing
    // table.
    public override val version: Long
      get() = 1

    // Tables are created before the indexes, since CREATE INDEX fails on a table that does not
    // exist yet. A null identifier means no cached statement, and 0 means no bound parameters.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS GatedQueue (
          |    queueId TEXT NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      // The CHECK on singleton keeps this table to at most one row with key 1. For example, an
      // insert with singleton = 2 is rejected.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS QuorumState (
          |    singleton INTEGER NOT NULL PRIMARY KEY CHECK (singleton = 1),
          |    membership TEXT NOT NULL,
          |    term INTEGER NOT NULL DEFAULT 0,
          |    votedFor TEXT,
          |    commitIndex INTEGER NOT NULL DEFAULT 0,
          |    appliedIndex INTEGER NOT NULL DEFAULT 0,
          |    baselineReady INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Keyed by logIndex, so each index holds exactly one entry, and the term it was written in
      // is stored alongside it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS QuorumEntry (
          |    logIndex INTEGER NOT NULL PRIMARY KEY,
          |    term INTEGER NOT NULL,
          |    command TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Like QuorumState, this table holds at most one row because singleton must equal 1.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS QuorumCheckpoint (
          |    singleton INTEGER NOT NULL PRIMARY KEY CHECK (singleton = 1),
          |    logIndex INTEGER NOT NULL,
          |    term INTEGER NOT NULL,
          |    payload TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per queueId. There is no foreign key to Queue, so deleting a queue leaves its
      // guard row in place. onlineOnly and paused are stored as INTEGER because SQLite has no
      // boolean column type.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ReservationGuard (
          |  queueId TEXT NOT NULL PRIMARY KEY,
          |  generation INTEGER NOT NULL,
          |  authorityRevision INTEGER NOT NULL,
          |  configRevision INTEGER NOT NULL,
          |  onlineOnly INTEGER NOT NULL,
          |  paused INTEGER NOT NULL,
          |  barrierGeneration INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Limited to one row by CHECK(id = 1).
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ReservationLocalHistory (
          |  id INTEGER NOT NULL PRIMARY KEY CHECK(id = 1),
          |  complete INTEGER NOT NULL,
          |  unresolved INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ReservationReplayEvidence (
          |  idempotencyKey TEXT NOT NULL PRIMARY KEY,
          |  queueId TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Also a single row with id 1. grantedPeriodId may be null while storageBirthId may not.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ReservationStorageBinding (
          |  id INTEGER NOT NULL PRIMARY KEY CHECK(id = 1),
          |  storageBirthId TEXT NOT NULL,
          |  grantedPeriodId TEXT
          |)
          """.trimMargin(), 0)
      // Status is limited to three values and defaults to ACTIVE. nextTicketNumber starts at 0 for
      // a new queue.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Queue (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    slug TEXT NOT NULL,
          |    status TEXT NOT NULL DEFAULT 'ACTIVE'
          |        CHECK (status IN ('ACTIVE', 'PAUSED', 'CLOSED')),
          |    nextTicketNumber INTEGER NOT NULL DEFAULT 0,
          |    locationId TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The foreign key cascades, so deleting a queue removes its tickets and changing a queue id
      // rewrites their queueId. SQLite applies these actions only when the connection has
      // foreign_keys turned on.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Ticket (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    number INTEGER NOT NULL,
          |    hash TEXT NOT NULL,
          |    status TEXT NOT NULL DEFAULT 'WAITING'
          |        CHECK (status IN ('WAITING', 'CALLED', 'COMPLETED', 'CANCELED', 'SKIPPED')),
          |    queueId TEXT NOT NULL,
          |    calledByDeviceSessionId TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    FOREIGN KEY (queueId) REFERENCES Queue(id) ON UPDATE CASCADE ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // deviceType must be one of three lowercase values. queueId and expiresAt may both be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DeviceSession (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    deviceType TEXT NOT NULL
          |        CHECK (deviceType IN ('kiosk', 'display', 'desk')),
          |    tokenHash TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    queueId TEXT,
          |    expiresAt TEXT
          |)
          """.trimMargin(), 0)
      // procedure must be one of the eight listed names, so any new procedure also needs this
      // CHECK changed.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ReplayLog (
          |    idempotencyKey TEXT NOT NULL PRIMARY KEY,
          |    hostDeviceSid TEXT NOT NULL,
          |    term INTEGER NOT NULL,
          |    procedure TEXT NOT NULL
          |        CHECK (procedure IN (
          |            'joinQueue', 'cancelTicket', 'callTicket', 'completeTicket',
          |            'skipTicket', 'callNext', 'completeCurrent', 'skipCurrent'
          |        )),
          |    inputJson TEXT NOT NULL,
          |    originatedAt TEXT NOT NULL,
          |    appliedToCloudAt TEXT,
          |    rejectedReason TEXT,
          |    epochId TEXT
          |)
          """.trimMargin(), 0)
      // Names are unique only within a location, so two locations may each have a queue with the
      // same name.
      driver.execute(null,
          "CREATE UNIQUE INDEX IF NOT EXISTS Queue_locationId_name_key ON Queue(locationId, name)",
          0)
      // Slugs follow the same per-location uniqueness as names.
      driver.execute(null,
          "CREATE UNIQUE INDEX IF NOT EXISTS Queue_locationId_slug_key ON Queue(locationId, slug)",
          0)
      driver.execute(null,
          "CREATE UNIQUE INDEX IF NOT EXISTS Ticket_hash_key ON Ticket(hash)", 0)
      // Ticket numbers are unique within a queue but may repeat across queues.
      driver.execute(null,
          "CREATE UNIQUE INDEX IF NOT EXISTS Ticket_queueId_number_key ON Ticket(queueId, number)",
          0)
      // Serves lookups by queue and status, with rows ordered by number.
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS Ticket_queueId_status_number_idx ON Ticket(queueId, status, number)",
          0)
      driver.execute(null,
          "CREATE INDEX IF NOT EXISTS Ticket_calledByDeviceSessionId_idx ON Ticket(calledByDeviceSessionId)",
          0)
      // No two sessions may share a tokenHash.
      driver.execute(null,
          "CREATE UNIQUE INDEX IF NOT EXISTS DeviceSession_tokenHash_key ON DeviceSession(tokenHash)",
          0)
      // This partial index covers only rows whose appliedToCloudAt is null, ordered by
      // originatedAt.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS ReplayLog_unapplied_idx
          |    ON ReplayLog(appliedToCloudAt, originatedAt)
          |    WHERE appliedToCloudAt IS NULL
          """.trimMargin(), 0)
      // This index covers the opposite set to the one above, the rows where appliedToCloudAt has a
      // value.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS ReplayLog_appliedToCloudAt_idx
          |    ON ReplayLog(appliedToCloudAt)
          |    WHERE appliedToCloudAt IS NOT NULL
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Ignores both versions and never invokes the callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Returns the one shared Schema object, not a new copy.
 */
public val KClass<HostDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = HostDatabaseImpl.Schema

/**
 * Every call creates a new HostDatabaseImpl around the given driver.
 */
public fun KClass<HostDatabase>.newInstance(driver: SqlDriver): HostDatabase = HostDatabaseImpl(driver)
