/*
 * Serves the skipCurrent mutation by passing each request through a chain of guards: device auth,
 * bounded body read, JSON decode and expected ticket id check. A guard that fails ends the handler
 * early. Otherwise it runs skipCurrent against the database with a replay hook and hands the
 * result to handleTicketMutation.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.procedures.SkipCurrentInput
import io.pelvenor.host.procedures.skipCurrent
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.server.routing.RoutingContext

/** Handler for the `skipCurrent` tRPC mutation route. */
internal class SkipCurrentHandler(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger?,
    private val replicationBus: ReplicationBus?,
    private val eventBus: EventBus,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            requireDeviceAuth(call, db, "skipCurrent", DESK_ONLY) ?: return
            val body = receiveBoundedJson(call, "skipCurrent") ?: return
            // Any decode failure, not only malformed JSON, is answered as BAD_REQUEST with a fixed
            // message.
            val input = runCatching { hostJson.decodeFromString(SkipCurrentInput.serializer(), body) }
                .getOrElse {
                    respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "skipCurrent"))
                    return
                }
            if (!requireExpectedTicketId(call, input.expectedTicketId, "skipCurrent")) return
            // The hooks are built from the raw body text, not the decoded input, and the replay
            // logger and replication bus are passed as given, either possibly null.
            val hooks = mutationHooks("skipCurrent", body, replayLogger, replicationBus)
            val result = skipCurrent(db, input, hooks.replayHook)
            // Broadcasting is passed in as a lambda, so handleTicketMutation decides whether and
            // when it runs.
            handleTicketMutation(call, result, eventBus, "skipCurrent") { hooks.broadcast() }
        }
    }
}
