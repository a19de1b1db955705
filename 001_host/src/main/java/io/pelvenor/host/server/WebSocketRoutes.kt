package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Prefix of the `Sec-WebSocket-Protocol` entry that carries a bearer token.
 */
const val WS_BEARER_SUBPROTOCOL_PREFIX: String = "pelvenor.bearer."

/**
 * Extract WS bearer token from (header, subprotocol, query) — in that priority
 * order. Clients that cannot set custom headers on the WebSocket handshake may
 * pass the token as a `Sec-WebSocket-Protocol` subprotocol entry. The token is
 * null if none is present.
 *
 * Returns a [WsTokenExtraction] carrying the token plus the raw subprotocol entry
 * — the latter is echoed back in the 101 response so that the selected
 * Sec-WebSocket-Protocol matches what the client proposed.
 */
internal fun extractWsToken(call: ApplicationCall): WsTokenExtraction {
    val headerToken = call.request.headers["Authorization"]
        ?.takeIf { it.startsWith("Bearer ") }
        ?.removePrefix("Bearer ")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    val bearerEntry = call.request.headers["Sec-WebSocket-Protocol"]
        ?.split(",")
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith(WS_BEARER_SUBPROTOCOL_PREFIX) }

    val subprotocolToken = bearerEntry
        ?.removePrefix(WS_BEARER_SUBPROTOCOL_PREFIX)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    val queryToken = call.request.queryParameters["token"]?.trim()?.takeIf { it.isNotEmpty() }

    return WsTokenExtraction(
        token = headerToken ?: subprotocolToken ?: queryToken,
        bearerEntry = bearerEntry,
        headerToken = headerToken,
        subprotocolToken = subprotocolToken,
    )
}

private fun WsTokenExtraction.shouldEchoBearerSubprotocol(): Boolean =
    bearerEntry != null &&
        subprotocolToken != null &&
        headerToken == null

/**
 * WebSocket at /queue/{queueId}/ws.
 *
 * Bearer token auth via Authorization header, Sec-WebSocket-Protocol or ?token= query.
 */
fun Route.webSocketRoutes(
    eventBus: EventBus,
    connectionTracker: ConnectionTracker? = null,
    db: HostDatabase? = null
) {
    route("/queue/{queueId}/ws") {
        install(QueueWsSubprotocolEcho)
        webSocket(handler = WebSocketRoutesWebSocketRoutesClosure1x1(db, connectionTracker, eventBus))
    }
}

/**
 * Echoes back `Sec-WebSocket-Protocol` when the client proposed the bearer
 * subprotocol. Echo ONLY when the client actually used the subprotocol
 * channel and sent no Authorization bearer token.
 */
private val QueueWsSubprotocolEcho: RouteScopedPlugin<Unit> = createRouteScopedPlugin(name = "QueueWsSubprotocolEcho") {
    onCall { call ->
        val extraction = extractWsToken(call)
        if (extraction.shouldEchoBearerSubprotocol()) {
            call.response.header("Sec-WebSocket-Protocol", extraction.bearerEntry!!)
        }
    }
}

/**
 * Send a text frame to the WebSocket session.
 */
internal suspend fun DefaultWebSocketServerSession.sendText(text: String) {
    outgoing.send(Frame.Text(text))
}

private suspend inline fun <reified T> DefaultWebSocketServerSession.sendJson(value: T) {
    sendText(hostJson.encodeToString(value))
}

/**
 * Parse an inbound client frame and respond with `queue:subscribed` /
 * `queue:unsubscribed`. Malformed JSON, a missing `event` or unknown `event`
 * values surface as `queue:error`.
 */
internal suspend fun DefaultWebSocketServerSession.handleInboundMessage(
    raw: String,
    queueId: String
) {
    val parsed = runCatching { hostJson.parseToJsonElement(raw) }.getOrNull()
    if (parsed == null) {
        sendJson(QueueErrorEvent(message = "Invalid JSON"))
        return
    }
    val event = (parsed as? JsonObject)
        ?.get("event")
        ?.let { (it as? JsonPrimitive)?.content }
    when (event) {
        "queue:subscribe" -> sendJson(
            QueueSubscribedEvent(queueId = queueId)
        )
        "queue:unsubscribe" -> sendJson(
            QueueUnsubscribedEvent(queueId = queueId)
        )
        null -> sendJson(
            QueueErrorEvent(message = "Missing event")
        )
        else -> sendJson(
            QueueErrorEvent(message = "Unknown event: $event")
        )
    }
}
