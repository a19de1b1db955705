package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope

/**
 * Subscribes the WebSocket session to the queue's events and forwards them,
 * sending frames as text and closing the session when asked to.
 */
internal class QueueFanOutJob(
    private val eventBus: EventBus,
    private val queueId: String,
    private val subscription: QueueSubscription,
    private val db: HostDatabase,
    private val session: DefaultWebSocketServerSession,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Both callbacks write to the same session the socket handler uses. Cancelling the job
     * launched with this block ends forwarding.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val flow = eventBus.subscribe(queueId)
        forwardQueueEvents(
            flow,
            subscription,
            db,
            queueId,
            { text -> session.sendText(text) },
            { reason -> session.close(reason) },
        )
    }
}
