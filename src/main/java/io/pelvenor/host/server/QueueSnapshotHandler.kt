/*
 * Route handler that needs only the database, passing it with each request's call to
 * handleQueueSnapshot.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.server.routing.RoutingContext

internal class QueueSnapshotHandler(
    val db: HostDatabase
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        handleQueueSnapshot(context.call, db)
    }
}
