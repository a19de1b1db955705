package io.pelvenor.host.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.pelvenor.host.db.common.newInstance
import io.pelvenor.host.db.common.schema

interface HostDatabase : Transacter {
    val deviceSessionQueriesQueries: DeviceSessionQueriesQueries
    val ticketQueriesQueries: TicketQueriesQueries
    val queueQueriesQueries: QueueQueriesQueries
    val replayLogQueriesQueries: ReplayLogQueriesQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = HostDatabase::class.schema

        operator fun invoke(driver: SqlDriver): HostDatabase = HostDatabase::class.newInstance(driver)
    }
}
