package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.ktor.websocket.CloseReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * Collects [QueueEventEnvelope] emissions for one queue, applies [QueueSubscription.isAuthorized]
 * before transport writes, projects customer-scoped frames when applicable, forwards via [sendText],
 * and closes once the subscription reports finished, for customer clients only.
 */
internal class QueueEventForwarder(
    private val subscription: QueueSubscription,
    private val db: HostDatabase,
    private val queueId: String,
    private val close: suspend (CloseReason) -> Unit,
    private val sendText: suspend (String) -> Unit,
) : FlowCollector<QueueEventEnvelope> {
    /**
     * Authorization is checked again on every event. A device session whose type no longer
     * matches, or a ticket moved to another queue, closes the socket with a policy violation
     * before anything is written.
     */
    override suspend fun emit(envelope: QueueEventEnvelope) {
        if (!subscription.isAuthorized(db, queueId)) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
            // Throwing stops the collection after the close frame has been sent.
            throw CancellationException("Queue subscription unauthorized")
        }
        // Customers receive only the event name and payload type. Devices get the full envelope
        // and return early, because only customer subscriptions can finish.
        if (subscription is QueueSubscription.Customer) {
            sendText(hostJson.encodeToString(JsonObject.serializer(), envelope.customerProjection()))
        } else {
            sendText(hostJson.encodeToString(QueueEventEnvelope.serializer(), envelope))
            return
        }
        // Checked after the send, so the customer still receives the event that ended the ticket
        // before the socket closes.
        if (subscription.isFinished(db)) {
            close(CloseReason(CloseReason.Codes.NORMAL, "Ticket finished"))
            throw CancellationException("Queue ticket finished")
        }
    }
}
