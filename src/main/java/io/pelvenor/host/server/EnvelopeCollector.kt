package io.pelvenor.host.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString

/**
 * Per-envelope collector for the fan-out subscription. Serializes the
 * envelope to JSON and sends it as a text frame; failures are ignored.
 */
internal class EnvelopeCollector(
    private val scope: CoroutineScope,
    private val session: DefaultWebSocketServerSession,
) : FlowCollector<QueueEventEnvelope> {
    override suspend fun emit(value: QueueEventEnvelope) {
        // Encoding or send errors are caught and dropped, so emit never throws back into the flow
        // being collected.
        scope.runCatching { session.sendText(hostJson.encodeToString(value)) }
    }
}
