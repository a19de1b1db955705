package io.pelvenor.host.db.common

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import io.pelvenor.host.db.DeviceSessionQueriesQueries
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.QueueQueriesQueries
import io.pelvenor.host.db.ReplayLogQueriesQueries
import io.pelvenor.host.db.TicketQueriesQueries

internal class HostDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
  HostDatabase {
  override val deviceSessionQueriesQueries: DeviceSessionQueriesQueries = DeviceSessionQueriesQueries(driver)

  override val queueQueriesQueries: QueueQueriesQueries = QueueQueriesQueries(driver)

  override val replayLogQueriesQueries: ReplayLogQueriesQueries = ReplayLogQueriesQueries(driver)

  override val ticketQueriesQueries: TicketQueriesQueries = TicketQueriesQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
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
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DeviceSession (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    deviceType TEXT NOT NULL
          |        CHECK (deviceType IN ('kiosk', 'display', 'desk')),
          |    tokenHash TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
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
      driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS Queue_locationId_name_key ON Queue(locationId, name)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS Queue_locationId_slug_key ON Queue(locationId, slug)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS Ticket_hash_key ON Ticket(hash)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS Ticket_queueId_number_key ON Ticket(queueId, number)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS Ticket_queueId_status_number_idx ON Ticket(queueId, status, number)",
          0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS Ticket_calledByDeviceSessionId_idx ON Ticket(calledByDeviceSessionId)",
          0)
      driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS DeviceSession_tokenHash_key ON DeviceSession(tokenHash)",
          0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS ReplayLog_unapplied_idx
          |    ON ReplayLog(appliedToCloudAt, originatedAt)
          |    WHERE appliedToCloudAt IS NULL
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS ReplayLog_appliedToCloudAt_idx
          |    ON ReplayLog(appliedToCloudAt)
          |    WHERE appliedToCloudAt IS NOT NULL
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
