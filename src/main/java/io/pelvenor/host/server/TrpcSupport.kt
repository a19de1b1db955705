package io.pelvenor.host.server

import io.pelvenor.host.db.DeviceSession
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.procedures.JoinQueueResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.utils.io.readRemaining
import kotlinx.io.readString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Allowed device types for requireDeviceAuth, compared against the session's deviceType.
 */
val DESK_ONLY: Set<String> = setOf("desk")
val DESK_OR_DISPLAY: Set<String> = setOf("desk", "display")
const val INVALID_INPUT_MESSAGE = "Invalid input"
const val INTERNAL_ERROR_MESSAGE = "Internal error"
// Upper bound for tRPC request bodies (64 KiB).
private const val MAX_BODY_BYTES: Long = 65_536

// Adds the joined ticket's id and hash to the raw input under "offlineTicket".
fun joinReplayInput(raw: String, joined: JoinQueueResult): String {
    // Throws if raw is not a JSON object, because nothing here catches the parse error.
    val obj = hostJson.parseToJsonElement(raw).jsonObject
    // Map plus replaces any "offlineTicket" key that the client already sent, so the joined ticket
    // always wins.
    val replay = JsonObject(obj + ("offlineTicket" to JsonObject(
        mapOf(
            "id" to JsonPrimitive(joined.ticketId),
            "hash" to JsonPrimitive(joined.output.hash),
        ),
    )))
    return replay.toString()
}

// Returns the authenticated device session, or null after responding with the
// unauthorized error envelope.
suspend fun requireDeviceAuth(
    call: ApplicationCall, path: String, allowedTypes: Set<String>,
): DeviceSession? {
    val header = call.request.headers["Authorization"]
    // The scheme check is case-sensitive and needs exactly one space, so "bearer x" is rejected.
    if (header.isNullOrBlank() || !header.startsWith("Bearer ")) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", path))
        return null
    }
    val token = header.removePrefix("Bearer ")
    // A header of "Bearer " followed by only spaces passes the prefix check but carries no token.
    if (token.isBlank()) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", path))
        return null
    }
    // Without a LOCAL_AUTHENTICATION attribute on the application, every request ends up
    // unauthorized.
    val session = call.application.attributes.getOrNull(LOCAL_AUTHENTICATION)
        ?.resolve(token)
    // All three failures give the same message, so the client cannot tell a bad header from an
    // unknown token or a wrong device type.
    if (session == null || session.deviceType !in allowedTypes) {
        respondTrpcError(call, TrpcError(TrpcCode.UNAUTHORIZED, "Unauthorized", path))
        return null
    }
    return session
}

suspend fun respondTrpcError(call: ApplicationCall, err: TrpcError) {
    call.response.status(HttpStatusCode.fromValue(err.code.httpStatus))
    call.respond(hostJson.encodeToString(wrapError(err)))
}

suspend fun respondTrpcSuccess(call: ApplicationCall, data: JsonElement) {
    call.response.status(HttpStatusCode.OK)
    call.respond(hostJson.encodeToString(wrapSuccess(data)))
}

// Reads at most one byte past MAX_BODY_BYTES, so an oversized body is detected
// without buffering it whole; oversized bodies get a 413 and null.
suspend fun receiveBoundedJson(call: ApplicationCall, path: String): String? {
    // Reads at most 65,537 bytes. One byte over the limit is enough to reject the body, and
    // anything past it is never read.
    val ch = call.receiveChannel().readRemaining(MAX_BODY_BYTES + 1)
    val body = ch.peek().readString()
    // A 65,536-byte body passes and a 65,537-byte body fails.
    if (body.encodeToByteArray().size > MAX_BODY_BYTES) {
        // The HTTP status is 413 while the envelope carries BAD_REQUEST. The message reads "max 64
        // KiB".
        call.response.status(HttpStatusCode.PayloadTooLarge)
        call.respond(
            hostJson.encodeToString(wrapError(
                TrpcError(TrpcCode.BAD_REQUEST, "Request body too large (max ${MAX_BODY_BYTES / 1024} KiB)", path))),
        )
        return null
    }
    return body
}

// The queue a logged mutation touches, from its input or its ticket; null when it cannot be told.
fun mutationQueueId(db: HostDatabase, procedure: String, raw: String): String? {
    // Malformed or non-object input yields null instead of throwing.
    val input = runCatching { hostJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
    // Only string values count, so {"queueId": 5} gives null.
    fun field(name: String) = (input[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    val tickets = db.ticketQueriesQueries
    // For ticket procedures the queue comes from the stored ticket, so an unknown hash or id gives
    // null.
    return when (procedure) {
        "cancelTicket" -> field("hash")?.let { tickets.selectByHash(it).executeAsOneOrNull()?.queueId }
        "callTicket", "completeTicket", "skipTicket" ->
            field("ticketId")?.let { tickets.selectById(it).executeAsOneOrNull()?.queueId }
        else -> field("queueId")
    }
}
