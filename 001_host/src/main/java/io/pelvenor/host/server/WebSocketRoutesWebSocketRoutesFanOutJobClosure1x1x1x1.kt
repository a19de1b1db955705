package io.pelvenor.host.server

import kotlinx.coroutines.flow.FlowCollector

/**
 * Completion callback of the fan-out flow; it does nothing.
 */
internal class WebSocketRoutesWebSocketRoutesFanOutJobClosure1x1x1x1 :
    suspend (FlowCollector<QueueEventEnvelope>, Throwable?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<QueueEventEnvelope>,
        cause: Throwable?,
    ) {
    }
}
