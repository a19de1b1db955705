/*
 * Runs a manual drain of the host's replay log, then reports capabilities and syncs gated queues,
 * logs the drain counts and refreshes the queue-depth state.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.CoroutineScope
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.Main")

internal class LoggedDrainAction(
    private val hostState: MutableState<PelvenorHost?>,
    private val replayQueueDepthState: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = hostState.value?.drainReplayLog()
        hostState.value?.reportCapabilities()
        hostState.value?.syncGatedQueues()
        log.info(
            "Manual drain: applied={}, rejected={}, remaining={}",
            result?.applied,
            result?.rejected,
            result?.remaining,
        )
        // Read after the drain and sync so the state shows what remains; with no host set it falls
        // back to 0.
        replayQueueDepthState.value = hostState.value?.replayQueueDepth() ?: 0L
    }
}
