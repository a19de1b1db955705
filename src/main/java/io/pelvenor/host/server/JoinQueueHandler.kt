/*
 * Adapts handleJoinQueue into a route handler. Besides the usual services, it keeps one
 * RateLimiter instance and passes it to every request it serves.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class JoinQueueHandler(
    val db: HostDatabase,
    val eventBus: EventBus,
    val rateLimiter: RateLimiter,
    val replicationBus: ReplicationBus?,
    val replayLogger: ReplayLogger?
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // The rate limiter is passed between the event bus and the replication bus.
        handleJoinQueue(context.call, db, eventBus, rateLimiter, replicationBus, replayLogger)
    }
}
