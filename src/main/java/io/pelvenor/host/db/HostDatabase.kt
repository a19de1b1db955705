/*
 * Declares the database entry point: one query group per table area, all sharing the transactions
 * of Transacter. DriverFactory.createDriver calls Schema.create on its driver, and invoke wraps a
 * driver through the newInstance extension on this interface's class.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.pelvenor.host.db.common.schema
import io.pelvenor.host.db.common.newInstance

public interface HostDatabase : Transacter {
  public val deviceSessionQueriesQueries: DeviceSessionQueriesQueries

  public val gatedQueueQueriesQueries: GatedQueueQueriesQueries

  public val queueQueriesQueries: QueueQueriesQueries

  public val quorumQueriesQueries: QuorumQueriesQueries

  public val replayLogQueriesQueries: ReplayLogQueriesQueries

  public val reservationGuardQueriesQueries: ReservationGuardQueriesQueries

  public val ticketQueriesQueries: TicketQueriesQueries

  public companion object {
    /**
     * Read anew on each access through the schema extension.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = HostDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): HostDatabase =
        HostDatabase::class.newInstance(driver)
  }
}
