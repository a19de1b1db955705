package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import io.pelvenor.host.PelvenorHost
import io.pelvenor.host.desktop.updater.Updater
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the update manifest and, after hydration, dispatches a download
 * via `triggerDownload` with the hydrated snapshot.
 */
internal class MainAppContentClosure14x1x1(
    private val updater: Updater,
    private val applicationScope: ApplicationScope,
    private val hostState: MutableState<PelvenorHost?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        updater.refreshAndDownload { hydrated ->
            val host = hostState.value
            triggerDownload(
                updater,
                host,
                hydrated,
                applicationScope::exitApplication,
            )
        }
    }
}
