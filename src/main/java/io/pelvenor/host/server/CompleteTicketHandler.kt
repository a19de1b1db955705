/*
 * Serves the completeTicket route in the same way: device auth with DESK_ONLY, decoding a
 * CompleteTicketInput from the JSON body, running completeTicket with a replay hook, then handing
 * the result and a broadcast callback to handleTicketMutation.
 */
package io.pelvenor.host.server

import io.pelvenor.host.procedures.CompleteTicketInput
import io.pelvenor.host.procedures.completeTicket
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class CompleteTicketHandler(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger?,
    private val replicationBus: ReplicationBus?,
    private val eventBus: EventBus,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Only the null check matters here; unlike callTicket, no session id reaches
            // completeTicket.
            requireDeviceAuth(call, db, "completeTicket", DESK_ONLY) ?: return
            val path = "completeTicket"
            val body = receiveBoundedJson(call, path) ?: return
            val input = runCatching {
                hostJson.decodeFromString<CompleteTicketInput>(body)
            }.onFailure {
                respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, path))
                // Returning from invoke inside onFailure stops the request after the BAD_REQUEST
                // response.
                return
            }.getOrThrow()
            // The hooks get the raw body text, not the decoded input.
            val hooks = mutationHooks("completeTicket", body, replayLogger, replicationBus)
            val result = completeTicket(db, input, hooks.replayHook)
            handleTicketMutation(call, result, eventBus, "completeTicket") {
                hooks.broadcast()
            }
        }
    }
}
