/*
 * Exposes the host's queue procedures as HTTP routes under /trpc, in a tRPC-like shape where GET
 * reads take JSON in an `input` query parameter and POST mutations take a JSON body. Each handler
 * follows the same steps: optional rate limit or device auth, then parse, then call a procedure
 * function that returns a Result, then map any failure to a TrpcError response. Mutation handlers
 * use MutationHooks. The replay hook is passed into the procedure call, and the hooks broadcast to
 * replication peers only after the procedure succeeds. After that the handler emits a queue event
 * on the EventBus and responds last. Each helper that returns null or false has already written
 * the error response, so callers must return without responding again.
 */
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
import io.pelvenor.host.db.DeviceSession
import io.pelvenor.host.procedures.CallNextInput
import io.pelvenor.host.procedures.callNext
import io.pelvenor.host.procedures.CancelTicketInput
import io.pelvenor.host.procedures.cancelTicket
import io.pelvenor.host.procedures.CancelTicketOutput
import io.pelvenor.host.procedures.JoinQueueInput
import io.pelvenor.host.procedures.joinQueue
import io.pelvenor.host.procedures.JoinQueueOutput
import io.pelvenor.host.procedures.QueueSnapshotDto
import io.pelvenor.host.procedures.TicketByHashOutput
import io.pelvenor.host.procedures.TicketDto
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.JoinedTicket
import io.pelvenor.host.replication.sha256Hex
import io.pelvenor.host.replication.ReplicationBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveChannel
import io.ktor.server.routing.post
import io.ktor.server.response.respond
import io.ktor.utils.io.readRemaining
import kotlinx.io.readString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** tRPC-style routing under `/trpc`. */
fun Route.trpcRoutes(
    db: HostDatabase,
    rateLimiter: RateLimiter,
    quorumRuntime: QuorumRuntime,
    quorumCommands: QuorumCommands,
) {
    // The quorum-committed POST routes are registered first, and the two read-only GET routes
    // follow them in the same /trpc block.
    route("/trpc") {
        quorumMutationRoutes(quorumCommands, quorumRuntime, rateLimiter)
        get("/queueSnapshot") { handleQueueSnapshot(call, db) }
        get("/ticketByHash") { handleTicketByHash(call, db) }
    }
}

/** One POST route per offline mutation, each committed through the quorum. */
fun Route.quorumMutationRoutes(commands: QuorumCommands, runtime: QuorumRuntime, limiter: RateLimiter) {
    // One route is added per name in PROCEDURES, and the name is passed through to execute, so a
    // single command path serves every mutation and tells them apart by this string.
    for (procedure in QuorumCommands.PROCEDURES) {
        post("/$procedure") { commands.execute(call, procedure, runtime, limiter) }
    }
}

/**
 * Serves a read-only snapshot whose input arrives as URL-encoded JSON, because a GET carries no
 * body.
 */
suspend fun handleQueueSnapshot(call: ApplicationCall, db: HostDatabase) {
    // A null result means an error was already sent, so the handler stops here without responding
    // again.
    requireDeviceAuth(call, "queueSnapshot", DESK_OR_DISPLAY) ?: return

    val rawInput = call.request.queryParameters["input"]
    if (rawInput == null) {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Missing input query parameter", "queueSnapshot"))
        return
    }

    // Any decode failure, whether malformed JSON or a missing field, is reported as 400 with a
    // fixed message, and the exception text is not echoed back.
    val input = runCatching {
        hostJson.decodeFromString(QueueSnapshotInput.serializer(), rawInput)
    }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "queueSnapshot"))
        return
    }

    // A TrpcException keeps the code and message it carries; any other throwable becomes a 500
    // that uses its message or "Internal error" when the message is null.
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

/**
 * Has the same parse-call-respond shape as handleQueueSnapshot, but it makes no requireDeviceAuth
 * call before reading the input.
 */
suspend fun handleTicketByHash(call: ApplicationCall, db: HostDatabase) {
    val rawInput = call.request.queryParameters["input"]
    if (rawInput == null) {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, "Missing input query parameter", "ticketByHash"))
        return
    }

    val input = runCatching {
        hostJson.decodeFromString(TicketByHashInput.serializer(), rawInput)
    }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "ticketByHash"))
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

/**
 * This is the message requireExpectedTicketId sends with its 400 response.
 */
private const val EXPECTED_TICKET_ID_REQUIRED_MESSAGE = "expectedTicketId is required"

/** Stub placeholder when no device sessions are seeded (auth disabled). */
private val STUB_SESSION = DeviceSession("", "", "", "", "", null, null)

/**
 * Builds the hooks for a mutating route: the replay hook appends to the replay ledger,
 * and the recorded append result is handed to the replication broadcast.
 * The replay hook is null when no replay logger is configured.
 */
internal fun mutationHooks(
    procedureName: String,
    inputJson: String,
    replayLogger: ReplayLogger?,
    replicationBus: ReplicationBus?,
): MutationHooks {
    // The replay hook writes this captured variable, and the getter lambda passed below reads it
    // later. If the hook never runs, for example because there is no logger or the procedure
    // failed before calling it, the getter yields null.
    var appendResult: ReplayLogger.AppendResult? = null
    // The outer braces belong to let and the inner braces build the lambda. The procedure decides
    // when to invoke it, and each invocation appends again and overwrites appendResult.
    val replayHook: (() -> Unit)? = replayLogger?.let {
        {
            appendResult = it.append(procedureName, inputJson)
        }
    }
    // The getter is passed instead of the value because appendResult is still null at this point
    // and is only filled once the hook has run.
    return MutationHooks(replayHook, { appendResult }, replicationBus, procedureName, inputJson)
}

// ── tRPC route registration ───────────────────────────────────────────────────

fun Route.trpcRoutes(
    db: HostDatabase,
    eventBus: EventBus,
    rateLimiter: RateLimiter,
    replayLogger: ReplayLogger? = null,
    replicationBus: ReplicationBus? = null,
) {
    // This overload builds routes from handler objects rather than the quorum command path. The
    // handlers take the same dependencies in different orders, so check each constructor's
    // parameter order when wiring.
    route("/trpc") {
        post("/joinQueue", JoinQueueHandler(db, eventBus, rateLimiter, replicationBus, replayLogger))
        post("/callNext", CallNextHandler(db, eventBus, replicationBus, replayLogger))
        get("/queueSnapshot", QueueSnapshotHandler(db))
        post("/cancelTicket", CancelTicketHandler(db, eventBus, replicationBus, replayLogger))
        // The replay logger comes before the replication bus here, which is the reverse of the
        // order the joinQueue, callNext and cancelTicket handlers use.
        post("/callTicket", CallTicketHandler(db, replayLogger, replicationBus, eventBus))
        post("/completeTicket", CompleteTicketHandler(db, replayLogger, replicationBus, eventBus))
        post("/skipTicket", SkipTicketHandler(db, replayLogger, replicationBus, eventBus))
        post("/completeCurrent", CompleteCurrentHandler(db, replayLogger, replicationBus, eventBus))
        post("/skipCurrent", SkipCurrentHandler(db, replayLogger, replicationBus, eventBus))
        get("/ticketByHash", TicketByHashHandler(db))
    }
}

// ── joinQueue ─────────────────────────────────────────────────────────────────

internal suspend fun handleJoinQueue(
    call: ApplicationCall,
    db: HostDatabase,
    eventBus: EventBus,
    rateLimiter: RateLimiter,
    replicationBus: ReplicationBus?,
    replayLogger: ReplayLogger?,
) {
    // Rate limit before body parse
    val sourceKey = call.request.origin.remoteAddress
    // The limit is keyed by the remote address and checked before the body is read, so a rejected
    // request never costs a body read or a parse.
    if (!rateLimiter.tryAcquire(sourceKey)) {
        respondTrpcError(call, TrpcError(TrpcCode.TOO_MANY_REQUESTS, "Too many requests", "joinQueue"))
        return
    }

    // A null result means receiveBoundedJson has already answered the call.
    val body = receiveBoundedJson(call, "joinQueue") ?: return
    val input = runCatching { hostJson.decodeFromString<JoinQueueInput>(body) }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "joinQueue"))
        return
    }

    // The raw body text is what gets logged and replicated, not a re-encoding of the parsed input.
    val hooks = mutationHooks("joinQueue", body, replayLogger, replicationBus)
    val result = joinQueue(db, input, hooks.replayHook)
        .onFailure { ex ->
            if (ex is TrpcException) respondTrpcError(call, ex.error)
            else respondTrpcError(call, TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: INTERNAL_ERROR_MESSAGE, "joinQueue"))
            // onFailure is inline, so this return leaves handleJoinQueue itself, and getOrThrow is
            // only reached with a successful result.
            return
        }.getOrThrow()

    // Broadcast the joined ticket to replication peers
    hooks.broadcast(JoinedTicket(result.ticketId, result.output.hash, result.output.number))

    // EventBus — fire Joined event
    eventBus.emit(input.queueId, QueueEventPayload.Joined(result.ticketId))

    // The response is sent last, after the peer broadcast and the Joined event.
    respondTrpcSuccess(call, hostJson.encodeToJsonElement(JoinQueueOutput.serializer(), result.output))
}

// ── callNext ──────────────────────────────────────────────────────────────────

internal suspend fun handleCallNext(
    call: ApplicationCall,
    db: HostDatabase,
    eventBus: EventBus,
    replicationBus: ReplicationBus?,
    replayLogger: ReplayLogger?,
) {
    // Auth — callNext is desk-only
    val session = requireDeviceAuth(call, db, "callNext", DESK_ONLY) ?: return

    val body = receiveBoundedJson(call, "callNext") ?: return
    val input = runCatching { hostJson.decodeFromString<CallNextInput>(body) }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "callNext"))
        return
    }

    val hooks = mutationHooks("callNext", body, replayLogger, replicationBus)
    // A blank session id is passed as null.
    val result = callNext(db, input, session.id.ifBlank { null }, hooks.replayHook)
        .onFailure { ex ->
            if (ex is TrpcException) respondTrpcError(call, ex.error)
            else respondTrpcError(call, TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: INTERNAL_ERROR_MESSAGE, "callNext"))
            return
        }.getOrThrow()

    // Previously serving tickets that callNext completed are announced before the newly called
    // ticket.
    for (priorCompleted in result.completedPrior) {
        eventBus.emit(input.queueId, QueueEventPayload.Updated(priorCompleted))
    }
    // The broadcast runs before the null check, so it still goes out when no ticket was available
    // and the response is NOT_FOUND.
    hooks.broadcast()
    if (result.ticket != null) {
        eventBus.emit(input.queueId, QueueEventPayload.Updated(result.ticket))
        respondTrpcSuccess(call, hostJson.encodeToJsonElement(TicketDto.serializer(), result.ticket))
    } else {
        // By this point any prior completions have already been emitted and broadcast, even though
        // the caller receives an error.
        respondTrpcError(call, TrpcError(TrpcCode.NOT_FOUND, "Not found", "callNext"))
    }
}

// ── cancelTicket ─────────────────────────────────────────────────────────────

internal suspend fun handleCancelTicket(
    call: ApplicationCall,
    db: HostDatabase,
    eventBus: EventBus,
    replicationBus: ReplicationBus?,
    replayLogger: ReplayLogger?,
) {
    // The body is read directly, with no auth or rate limit step beforehand.
    val body = receiveBoundedJson(call, "cancelTicket") ?: return
    val input = runCatching { hostJson.decodeFromString<CancelTicketInput>(body) }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, "cancelTicket"))
        return
    }

    val hooks = mutationHooks("cancelTicket", body, replayLogger, replicationBus)
    val result = cancelTicket(db, input, hooks.replayHook)
        .onFailure { ex ->
            if (ex is TrpcException) respondTrpcError(call, ex.error)
            else respondTrpcError(call, TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: INTERNAL_ERROR_MESSAGE, "cancelTicket"))
            return
        }.getOrThrow()

    hooks.broadcast()
    // The event is keyed by the queueId that cancelTicket returns.
    eventBus.emit(result.queueId, QueueEventPayload.Cancelled(result.ticketId))
    respondTrpcSuccess(call, hostJson.encodeToJsonElement(CancelTicketOutput.serializer(), result.output))
}

// ── Auth middleware ───────────────────────────────────────────────────────────

/**
 * Requires a non-blank `Authorization` header. When DeviceSession rows exist, it must be
 * `Bearer <token>` whose SHA-256 matches a row with a device type in [allowedTypes].
 * When no rows exist, the token is not checked and a stub session is returned.
 *
 * Returns the resolved [DeviceSession] (or a stub with empty id), or null if a TrpcError
 * was already emitted.
 */
internal suspend fun requireDeviceAuth(
    call: ApplicationCall,
    db: HostDatabase,
    procedure: String,
    allowedTypes: Set<String>,
): DeviceSession? {
    val authHeader = call.request.headers["Authorization"]

    if (authHeader.isNullOrBlank()) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", procedure))
        return null
    }

    // No sessions seeded → token is not checked.
    val sessionCount = db.deviceSessionQueriesQueries.hasAny().executeAsOne()
    // The check runs on every request, so once the first session row exists, tokens are enforced
    // from the next call onward.
    if (!sessionCount) return STUB_SESSION

    // The match is case-sensitive and needs exactly one space, so "bearer abc" or "Bearer\tabc" is
    // rejected.
    if (!authHeader.startsWith("Bearer ")) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", procedure))
        return null
    }
    val rawToken = authHeader.removePrefix("Bearer ")
    // This catches a header of "Bearer " followed by nothing or only whitespace, which passed the
    // non-blank check above.
    if (rawToken.isBlank()) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", procedure))
        return null
    }
    // Only the SHA-256 hex digest is looked up, and the raw token is never queried.
    val tokenHash = sha256Hex(rawToken)

    val session = db.deviceSessionQueriesQueries.findByTokenHash(tokenHash).executeAsOneOrNull()
    // An unknown token and a known token with the wrong device type get the same response, so the
    // caller cannot tell which check failed.
    if (session == null || session.deviceType !in allowedTypes) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", procedure))
        return null
    }

    return session
}

// ── Generic body parser ───────────────────────────────────────────────────────

/**
 * Returns the parsed value AND the raw JSON string in one step.
 * Use this when the raw JSON is needed for `MutationHooks` after the DB write.
 */
private suspend inline fun <reified T> parseBodyWithRaw(
    call: ApplicationCall,
    procedure: String,
): Pair<T, String>? {
    // The function is inline with a reified T so decodeFromString can resolve T's serializer, and
    // a null return means a response has already been sent.
    val body = receiveBoundedJson(call, procedure) ?: return null
    val value = runCatching {
        hostJson.decodeFromString<T>(body)
    }.getOrElse {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, procedure))
        return null
    }
    return value to body
}

/** Responds 400 and returns false when [expectedTicketId] is null or blank. */
internal suspend fun requireExpectedTicketId(
    call: ApplicationCall,
    expectedTicketId: String?,
    procedure: String,
): Boolean {
    // Whitespace-only values such as "  " count as missing.
    if (expectedTicketId.isNullOrBlank()) {
        respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, EXPECTED_TICKET_ID_REQUIRED_MESSAGE, procedure))
        return false
    }
    return true
}

// ── Ticket mutation response (shared shape with callNext) ─────────────────────

internal suspend fun handleTicketMutation(
    call: ApplicationCall,
    result: Result<TicketDto>,
    eventBus: EventBus,
    procedure: String,
    onSuccess: (() -> Unit)? = null,
) {
    // The return inside this inline lambda exits handleTicketMutation, so a failure never triggers
    // onSuccess, the event or a second response.
    result.onFailure { ex ->
        if (ex is TrpcException) respondTrpcError(call, ex.error)
        else respondTrpcError(call, TrpcError(TrpcCode.INTERNAL_SERVER_ERROR, ex.message ?: INTERNAL_ERROR_MESSAGE, procedure))
        return
    }

    // The callback runs before the event and the response, so any broadcast it performs goes out
    // before clients see the update.
    onSuccess?.invoke()

    // This line is only reached on success, so getOrThrow returns the ticket.
    val ticket = result.getOrThrow()
    // The event is keyed by the ticket's own queueId rather than any queueId from the request.
    eventBus.emit(ticket.queueId, QueueEventPayload.Updated(ticket))
    respondTrpcSuccess(call, hostJson.encodeToJsonElement(TicketDto.serializer(), ticket))
}
