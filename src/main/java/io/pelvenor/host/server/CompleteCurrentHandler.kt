/*
 * Handles a desk-only completeCurrent request by authenticating the device, reading a bounded JSON
 * body, decoding it and checking its expected ticket id. It then runs completeCurrent with the
 * replay hook and hands the result to handleTicketMutation. Each failed step answers the call
 * itself and returns before completeCurrent runs.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.procedures.CompleteCurrentInput
import io.pelvenor.host.procedures.completeCurrent
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class CompleteCurrentHandler(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger?,
    private val replicationBus: ReplicationBus?,
    private val eventBus: EventBus,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        // Unauthenticated or non-desk callers have already been answered.
        requireDeviceAuth(routingContext.call, db, "completeCurrent", DESK_ONLY) ?: return
        val path = "completeCurrent"
        val body = receiveBoundedJson(routingContext.call, path) ?: return
        val input =
            try {
                // Any decoding failure, not only a syntax error, becomes a BAD_REQUEST with the
                // shared invalid-input message.
                hostJson.decodeFromString<CompleteCurrentInput>(body)
            } catch (_: Throwable) {
                respondTrpcError(routingContext.call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, path))
                return
            }
        // A false result means the call was already answered, so the handler stops before mutating
        // anything.
        if (!requireExpectedTicketId(routingContext.call, input.expectedTicketId, "completeCurrent")) {
            return
        }
        val hooks = mutationHooks("completeCurrent", body, replayLogger, replicationBus)
        val result = completeCurrent(db, input, hooks.replayHook)
        // The broadcast is passed as a lambda, so it happens only if handleTicketMutation invokes
        // it.
        handleTicketMutation(routingContext.call, result, eventBus, "completeCurrent") {
            hooks.broadcast()
        }
    }
}
