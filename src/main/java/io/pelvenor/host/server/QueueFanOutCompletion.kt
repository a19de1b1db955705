package io.pelvenor.host.server

import kotlinx.coroutines.flow.FlowCollector

/**
 * Completion callback of the fan-out flow; it does nothing.
 */
internal class QueueFanOutCompletion :
    suspend (FlowCollector<QueueEventEnvelope>, Throwable?) -> Unit {
    /**
     * The cause is ignored, so normal completion and failure both end silently.
     */
    override suspend fun invoke(
        collector: FlowCollector<QueueEventEnvelope>,
        cause: Throwable?,
    ) {
    }
}
