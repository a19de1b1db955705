/*
 * Binds the database, event bus and optional replication and replay services once, so each request
 * only has to supply its call.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class CallNextHandler(
    val db: HostDatabase,
    val eventBus: EventBus,
    val replicationBus: ReplicationBus?,
    val replayLogger: ReplayLogger?
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // The nullable services are forwarded unchanged, with no check here.
        handleCallNext(context.call, db, eventBus, replicationBus, replayLogger)
    }
}
