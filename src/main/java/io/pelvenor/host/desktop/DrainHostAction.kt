/*
 * Drains the host's replay log, reports capabilities and syncs gated queues, then stores the
 * remaining replay queue depth in shared Compose state.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState

import io.pelvenor.host.PelvenorHost

import kotlinx.coroutines.CoroutineScope

internal class DrainHostAction(
    private val hostDelegate: MutableState<PelvenorHost?>,
    private val replayQueueDepthDelegate: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        hostDelegate.value?.drainReplayLog()
        hostDelegate.value?.reportCapabilities()
        // The host is read again after the first two calls; with none set, syncing is skipped and
        // the depth falls back to 0.
        val host = hostDelegate.value
        if (host == null) {
            replayQueueDepthDelegate.value = hostDelegate.value?.replayQueueDepth() ?: 0L
            return
        }
        host.syncGatedQueues()
        replayQueueDepthDelegate.value = hostDelegate.value?.replayQueueDepth() ?: 0L
    }
}
