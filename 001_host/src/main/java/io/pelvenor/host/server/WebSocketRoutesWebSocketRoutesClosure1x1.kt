package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.replication.sha256Hex
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Handler for a queue WebSocket session: validates the request, announces the connection,
 * fans out queue events to the client and forwards inbound text frames.
 */
internal class WebSocketRoutesWebSocketRoutesClosure1x1(
    private val db: HostDatabase?,
    private val connectionTracker: ConnectionTracker?,
    private val eventBus: EventBus,
) : suspend (DefaultWebSocketServerSession) -> Unit {

    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        with(session) {
            val queueId = call.parameters["queueId"] ?: run {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Missing queueId"))
                return
            }

            // Unrecognized or missing roles fall through to "unknown" rather than rejecting the connection.
            val claimedRole = call.request.queryParameters["role"]
                ?.takeIf { it in KNOWN_DEVICE_ROLES }
                ?: "unknown"

            // If a token was supplied and it maps to a known device session, the claimed role
            // must match that session's device type; otherwise the connection is closed.
            val (tokenValue, _) = extractWsToken(call)
            if (tokenValue != null && db != null) {
                val tokenHash = tokenValue.sha256Hex()
                val session = db.deviceSessionQueriesQueries.findByTokenHash(tokenHash).executeAsOneOrNull()
                if (session != null && session.deviceType != claimedRole) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "role mismatch"))
                    return
                }
            }

            try {
                connectionTracker?.increment(claimedRole)

                val connected = ServerConnectedEvent(
                    serverTime = nowIso(),
                    role = claimedRole,
                )
                sendText(hostJson.encodeToString(ServerConnectedEvent.serializer(), connected))

                val subscribed = QueueSubscribedEvent(queueId = queueId)
                sendText(hostJson.encodeToString(QueueSubscribedEvent.serializer(), subscribed))

                val fanOutJob = launch {
                    eventBus.subscribe(queueId)
                        .catch(WebSocketRoutesWebSocketRoutesFanOutJobClosure1x1x1x1())
                        .collect(WebSocketRoutesWebSocketRoutesFanOutJobClosure1x1x1x2(this, session))
                }

                // Receive-loop exits normally on clean disconnect.
                // Any exception propagates so try/finally can decrement before re-throwing.
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        handleInboundMessage(frame.readText(), queueId)
                    }
                }
                fanOutJob.cancel()
            } finally {
                connectionTracker?.decrement(claimedRole)
            }
        }
    }
}
