package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.CoroutineScope

/**
 * Operator-driven restart of the host server. Server errors are written to
 * [lastServerError]; the [restarting] flag is cleared through the completion
 * callback.
 */
internal class MainAppContentClosure10x1x1(
    private val hostState: MutableState<PelvenorHost?>,
    private val lastServerError: MutableState<String?>,
    private val restarting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val host = hostState.value
        restartHost(
            host,
            { lastServerError.value = it },
            { restarting.value = false },
        )
    }
}
