/*
 * Handles a desk-only skipTicket request through the same steps as completeCurrent: authenticate,
 * read a bounded body, decode, mutate, respond. Unlike completeCurrent, it makes no
 * expected-ticket-id check before calling skipTicket.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.procedures.SkipTicketInput
import io.pelvenor.host.procedures.skipTicket
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class SkipTicketHandler(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger?,
    private val replicationBus: ReplicationBus?,
    private val eventBus: EventBus,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        // Unauthenticated or non-desk callers have already been answered.
        requireDeviceAuth(routingContext.call, db, "skipTicket", DESK_ONLY) ?: return
        val path = "skipTicket"
        val body = receiveBoundedJson(routingContext.call, path) ?: return
        val input =
            try {
                // Any exception here, whatever its cause, is answered as BAD_REQUEST.
                hostJson.decodeFromString<SkipTicketInput>(body)
            } catch (_: Throwable) {
                respondTrpcError(routingContext.call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, path))
                return
            }
        // The hooks get the raw body text rather than the decoded input.
        val hooks = mutationHooks("skipTicket", body, replayLogger, replicationBus)
        val result = skipTicket(db, input, hooks.replayHook)
        // The broadcast runs only when handleTicketMutation calls the lambda.
        handleTicketMutation(routingContext.call, result, eventBus, "skipTicket") {
            hooks.broadcast()
        }
    }
}
