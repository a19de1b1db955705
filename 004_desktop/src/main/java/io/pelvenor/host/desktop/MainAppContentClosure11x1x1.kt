package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes replay-queue depth and tickets-today. Both values are read on IO,
 * then assigned to the state holders.
 */
internal class MainAppContentClosure11x1x1(
    private val hostState: MutableState<PelvenorHost?>,
    private val replayQueueDepth: MutableState<Long>,
    private val ticketsToday: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val (depth, today) =
            withContext(Dispatchers.IO) {
                hostState.value?.replayQueueDepth().let { it ?: 0L } to
                    hostState.value?.ticketsToday()
            }
        replayQueueDepth.value = depth
        ticketsToday.value = today
    }
}
