/*
 * Serves one queue WebSocket session. It closes with a policy-violation reason when the queueId
 * path parameter is missing or authorization yields no subscription. Otherwise it counts the
 * connection under the subscription's role and runs a fan-out coroutine alongside the session. It
 * then sends the connected and subscribed events and reads inbound text frames until the incoming
 * channel ends. Cleanup cancels the fan-out job and then releases the role count.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Serves one queue WebSocket: authorizes the subscription, fans queue events out to the
 * client and forwards inbound text frames.
 */
internal class QueueSocketHandler(
    private val connectionTracker: ConnectionTracker?,
    private val db: HostDatabase,
    private val eventBus: EventBus,
) : suspend (DefaultWebSocketServerSession) -> Unit {

    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        with(session) {
            val queueId = call.parameters["queueId"]
            if (queueId == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Missing queueId"))
                return
            }

            // When no LOCAL_AUTHENTICATION attribute is registered on the application,
            // authorization is skipped and the subscription stays null, so the socket is closed as
            // Unauthorized.
            val authentication = call.application.attributes.getOrNull(LOCAL_AUTHENTICATION)
            val subscription = authentication
                ?.let { auth ->
                    authorizeQueueSubscription(
                        db = db,
                        queueId = queueId,
                        claimedRole = call.request.queryParameters["role"],
                        token = extractWsToken(call).token,
                        ticketHash = call.request.queryParameters["ticketHash"],
                        authentication = auth,
                    )
                }
            if (subscription == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                return
            }
            // The outer finally decrements the role count even if launching the fan-out or sending
            // the initial events throws.
            try {
                connectionTracker?.increment(subscription.role)
                // With UNDISPATCHED, the fan-out block starts running right away, up to its first
                // suspension point, before the connected and subscribed frames are sent.
                val fanOutJob = launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = QueueFanOutJob(
                        eventBus,
                        queueId,
                        subscription,
                        db,
                        session,
                    ),
                )
                val connectedPayload = hostJson.encodeToString(
                    ServerConnectedEvent.serializer(),
                    ServerConnectedEvent(connectedAt = nowIso(), role = subscription.role),
                )
                sendText(connectedPayload)
                val subscribedPayload = hostJson.encodeToString(
                    QueueSubscribedEvent.serializer(),
                    QueueSubscribedEvent(queueId = queueId),
                )
                sendText(subscribedPayload)
                try {
                    for (frame in incoming) {
                        // Binary, ping and other non-text frames are skipped.
                        if (frame is Frame.Text) {
                            handleInboundMessage(frame.readText(), queueId)
                        }
                    }
                } finally {
                    // Runs when the client disconnects or inbound handling throws, so the fan-out
                    // coroutine stops writing to a finished session.
                    fanOutJob.cancel()
                }
            } finally {
                connectionTracker?.decrement(subscription.role)
            }
        }
    }
}
