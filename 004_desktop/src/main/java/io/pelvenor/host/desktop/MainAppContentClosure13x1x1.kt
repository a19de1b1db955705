package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import io.pelvenor.host.PelvenorHost
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlinx.coroutines.CoroutineScope

/**
 * Download for a known-available update. Reads the live host then delegates
 * to `downloadUpdateForAvailable`.
 */
internal class MainAppContentClosure13x1x1(
    private val updater: Updater,
    private val available: UpdaterState.Available,
    private val applicationScope: ApplicationScope,
    private val hostState: MutableState<PelvenorHost?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val host = hostState.value
        downloadUpdateForAvailable(
            updater,
            host,
            available,
            applicationScope::exitApplication,
        )
    }
}
