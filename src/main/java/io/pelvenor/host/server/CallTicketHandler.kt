/*
 * Serves the callTicket route: it checks device auth with DESK_ONLY, decodes a CallTicketInput
 * from the JSON body, runs callTicket with replay and replication hooks, and passes the result and
 * a broadcast callback to handleTicketMutation.
 */
package io.pelvenor.host.server

import io.pelvenor.host.procedures.CallTicketInput
import io.pelvenor.host.procedures.callTicket
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

internal class CallTicketHandler(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger?,
    private val replicationBus: ReplicationBus?,
    private val eventBus: EventBus,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A null session ends the request here; otherwise its id is later passed to
            // callTicket.
            val session = requireDeviceAuth(call, db, "callTicket", DESK_ONLY) ?: return
            val path = "callTicket"
            val body = receiveBoundedJson(call, path) ?: return
            val input = runCatching {
                hostJson.decodeFromString<CallTicketInput>(body)
            }.onFailure {
                respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, path))
                // This non-local return exits invoke after the BAD_REQUEST reply, so getOrThrow
                // runs only on a decoded input.
                return
            }.getOrThrow()
            val hooks = mutationHooks("callTicket", body, replayLogger, replicationBus)
            // A blank session id is passed as null.
            val result = callTicket(db, input, session.id.takeIf { it.isNotBlank() }, hooks.replayHook)
            handleTicketMutation(call, result, eventBus, "callTicket") {
                hooks.broadcast()
            }
        }
    }
}
