package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState

import io.pelvenor.host.PelvenorHost

import kotlinx.coroutines.CoroutineScope
import org.slf4j.LoggerFactory

/**
 * Manual "drain now" action: syncs device sessions and replication auth,
 * drains the replay log, reports capabilities, logs the drain result and
 * refreshes the replay queue depth.
 */
private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.Main")

internal class MainAppContentClosure7x4x1x1(
    private val hostState: MutableState<PelvenorHost?>,
    private val replayQueueDepthState: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = hostState.value?.drainReplayLog()
        hostState.value?.reportCapabilities()
        log.info(
            "Manual drain: applied={}, rejected={}, remaining={}",
            result?.applied,
            result?.rejected,
            result?.remaining,
        )
        replayQueueDepthState.value = hostState.value?.replayQueueDepth() ?: 0L
    }
}
