/*
 * Holds only the database and passes it, with each request's call, to handleTicketByHash.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.server.routing.RoutingContext

internal class TicketByHashHandler(
    val db: HostDatabase
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        handleTicketByHash(context.call, db)
    }
}
