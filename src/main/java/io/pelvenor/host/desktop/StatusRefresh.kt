/*
 * Reads the host's replay queue depth and today's ticket count on the IO dispatcher, then
 * publishes both into shared Compose state.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState

import io.pelvenor.host.PelvenorHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StatusRefresh(
    private val hostDelegate: MutableState<PelvenorHost?>,
    private val replayQueueDepthDelegate: MutableState<Long>,
    private val ticketsTodayDelegate: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // With no host set, the depth becomes 0 and the ticket count null; both state writes
        // happen only after the IO block returns.
        val (replayDepth, tickets) = withContext(Dispatchers.IO) {
            Pair(
                hostDelegate.value?.replayQueueDepth() ?: 0L,
                hostDelegate.value?.ticketsToday(),
            )
        }
        replayQueueDepthDelegate.value = replayDepth
        ticketsTodayDelegate.value = tickets
    }
}
