package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * WebSocket bearer-token conventions for `GET /queue/{queueId}/ws`.
 *
 * Browsers cannot set the `Authorization` header on `new WebSocket()`, so the token may be
 * supplied in any of these ways:
 *
 * 1. **Browser clients** — `Sec-WebSocket-Protocol: pelvenor.bearer.<token>`
 * 2. **Dev/tooling clients** — `Authorization: Bearer <token>`
 *
 * **Query `?token=`** is a last-resort fallback; tokens in URLs can end up in logs and
 * `Referer` headers. Prefer the subprotocol or `Authorization`.
 *
 * Subprotocol negotiation: the plugin below echoes the client's `pelvenor.bearer.*` entry on the
 * response.
 */
const val WS_BEARER_SUBPROTOCOL_PREFIX = "pelvenor.bearer."

/**
 * Which transport supplied the WebSocket bearer token, if any. The `Authorization` header wins,
 * then the subprotocol entry, then the `token` query parameter.
 */
fun extractWsToken(call: ApplicationCall): WsTokenExtraction {
    // The prefix is case-sensitive. A token that is empty after trimming becomes null and falls
    // through to the next carrier.
    val headerToken =
        call.request.headers[HttpHeaders.Authorization]
            ?.takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    // Only the first pelvenor.bearer entry in the comma-separated list is used. It is kept even
    // when its token part is empty.
    val bearerEntry =
        call.request.headers[HttpHeaders.SecWebSocketProtocol]
            ?.split(",")
            ?.map(String::trim)
            ?.firstOrNull { it.startsWith(WS_BEARER_SUBPROTOCOL_PREFIX) }
    val subprotocolToken =
        bearerEntry
            ?.removePrefix(WS_BEARER_SUBPROTOCOL_PREFIX)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    val queryToken = call.request.queryParameters["token"]?.trim()?.takeIf(String::isNotEmpty)
    // Precedence is header, then subprotocol, then query. For example, a request with both a
    // header and ?token= uses the header.
    val winning = headerToken ?: subprotocolToken ?: queryToken
    return WsTokenExtraction(winning, bearerEntry, headerToken, subprotocolToken)
}

/**
 * Echo the subprotocol only when the client used it as the sole bearer carrier.
 */
private fun WsTokenExtraction.shouldEchoBearerSubprotocol(): Boolean =
    bearerEntry != null && subprotocolToken != null && headerToken == null

val QueueWsSubprotocolEcho: RouteScopedPlugin<Unit> =
    createRouteScopedPlugin("QueueWsSubprotocolEcho") {
        // Runs before the webSocket handler, so the header lands on the handshake response.
        onCall { call ->
            val extraction = extractWsToken(call)
            // No echo when an Authorization header is present, even if a bearer entry was offered.
            // The check guarantees bearerEntry is non-null, so the !! cannot throw.
            if (extraction.shouldEchoBearerSubprotocol()) {
                call.response.header(
                    HttpHeaders.SecWebSocketProtocol,
                    extraction.bearerEntry!!,
                )
            }
        }
    }

fun Route.webSocketRoutes(
    eventBus: EventBus,
    connectionTracker: ConnectionTracker? = null,
    db: HostDatabase,
) {
    route("/queue/{queueId}/ws") {
        // Installed inside the route, so only this path echoes subprotocols.
        install(QueueWsSubprotocolEcho)
        webSocket(
            protocol = null,
            handler = QueueSocketHandler(connectionTracker, db, eventBus),
        )
    }
}

/**
 * Forwards event envelopes on this queue to the socket until the upstream flow completes.
 *
 * A closed outgoing channel ends forwarding with a [CancellationException] instead of a normal
 * completion.
 */
internal suspend fun forwardQueueEvents(
    events: Flow<QueueEventEnvelope>,
    subscription: QueueSubscription,
    db: HostDatabase,
    queueId: String,
    sendText: suspend (String) -> Unit,
    close: suspend (CloseReason) -> Unit,
) {
    try {
        events.collect(
            QueueEventForwarder(
                subscription,
                db,
                queueId,
                close,
                sendText,
            )
        )
    } catch (_: ClosedSendChannelException) {
        // On the JVM this is the coroutine cancellation type, so a closed socket reads as
        // cancellation, not failure.
        throw CancellationException("Queue WebSocket closed")
    }
}

internal suspend fun DefaultWebSocketServerSession.sendText(text: String) {
    // Suspends while the outgoing buffer is full. After close it throws
    // ClosedSendChannelException, which forwardQueueEvents converts.
    outgoing.send(Frame.Text(text))
}

private suspend inline fun <reified T> DefaultWebSocketServerSession.sendJson(value: T) {
    sendText(hostJson.encodeToString(value))
}

internal suspend fun DefaultWebSocketServerSession.handleInboundMessage(
    raw: String,
    queueId: String,
) {
    // Invalid JSON gets an error event, and the connection stays open.
    val parsed = runCatching { hostJson.parseToJsonElement(raw) }.getOrNull()
    if (parsed == null) {
        sendJson(QueueErrorEvent(message = "Invalid JSON"))
        return
    }
    val obj = parsed as? JsonObject
    // Non-object JSON gives null here and "Missing event". A non-string event such as 5 or null
    // yields its literal text, e.g. "Unknown event: 5".
    val eventName = (obj?.get("event") as? JsonPrimitive)?.content
    when (eventName) {
        "queue:subscribe" -> sendJson(QueueSubscribedEvent(queueId = queueId))
        "queue:unsubscribe" -> sendJson(QueueUnsubscribedEvent(queueId = queueId))
        null -> sendJson(QueueErrorEvent(message = "Missing event"))
        else -> sendJson(QueueErrorEvent(message = "Unknown event: $eventName"))
    }
}
