package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.election.QuorumRuntime
import io.pelvenor.host.procedures.QueueSnapshotInput
import io.pelvenor.host.procedures.TicketByHashInput
import io.pelvenor.host.procedures.TrpcException
import io.pelvenor.host.procedures.queueSnapshot
import io.pelvenor.host.procedures.ticketByHash
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.encodeToJsonElement

/** tRPC-style routing under `/trpc`. */
fun Route.trpcRoutes(
    db: HostDatabase,
    rateLimiter: RateLimiter,
    quorumRuntime: QuorumRuntime,
    quorumCommands: QuorumCommands,
) {
    route("/trpc") {
        quorumMutationRoutes(quorumCommands, quorumRuntime, rateLimiter)
        get("/queueSnapshot") { handleQueueSnapshot(call, db) }
        get("/ticketByHash") { handleTicketByHash(call, db) }
    }
}

suspend fun handleQueueSnapshot(call: ApplicationCall, db: HostDatabase) {
    requireDeviceAuth(call, "queueSnapshot", DESK_OR_DISPLAY) ?: return

    val rawInput = call.request.queryParameters["input"]
    if (rawInput == null) {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Missing input query parameter", "queueSnapshot"))
        return
    }

    val input = runCatching {
        hostJson.decodeFromString(QueueSnapshotInput.serializer(), rawInput)
    }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Invalid input", "queueSnapshot"))
        return
    }

    queueSnapshot(db, input)
        .fold(
            onSuccess = { snapshot ->
                val payload = hostJson.encodeToJsonElement(snapshot)
                respondTrpcSuccess(call, payload)
            },
            onFailure = { ex ->
                when (ex) {
                    is TrpcException -> respondTrpcError(call, ex.error)
                    else ->
                        respondTrpcError(
                            call,
                            TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: "Internal error", "queueSnapshot"),
                        )
                }
            },
        )
}

suspend fun handleTicketByHash(call: ApplicationCall, db: HostDatabase) {
    val rawInput = call.request.queryParameters["input"]
    if (rawInput == null) {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Missing input query parameter", "ticketByHash"))
        return
    }

    val input = runCatching {
        hostJson.decodeFromString(TicketByHashInput.serializer(), rawInput)
    }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Invalid input", "ticketByHash"))
        return
    }

    ticketByHash(db, input)
        .fold(
            onSuccess = { output ->
                respondTrpcSuccess(call, hostJson.encodeToJsonElement(output))
            },
            onFailure = { ex ->
                when (ex) {
                    is TrpcException -> respondTrpcError(call, ex.error)
                    else ->
                        respondTrpcError(
                            call,
                            TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: "Internal error", "ticketByHash"),
                        )
                }
            },
        )
}
