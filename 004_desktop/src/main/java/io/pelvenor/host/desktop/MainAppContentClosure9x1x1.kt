package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState

import io.pelvenor.host.PelvenorHost

import kotlinx.coroutines.CoroutineScope

/**
 * Syncs device sessions and replication auth, drains the replay log,
 * reports capabilities and refreshes the replay queue depth.
 */
internal class MainAppContentClosure9x1x1(
    private val hostState: MutableState<PelvenorHost?>,
    private val replayQueueDepthState: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hostState.value?.drainReplayLog()
        hostState.value?.reportCapabilities()
        replayQueueDepthState.value = hostState.value?.replayQueueDepth() ?: 0L
    }
}
