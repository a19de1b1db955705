/*
 * Passes each available result from refreshAndDownload to triggerDownload, along with a
 * ShutdownRequest that wraps the given DesktopShutdown.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.Updater
import kotlinx.coroutines.CoroutineScope

internal class RetryDownloadAction(
    private val updater: Updater,
    private val shutdown: DesktopShutdown,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updater.refreshAndDownload { available ->
            triggerDownload(updater, available, ShutdownRequest(shutdown))
        }
    }
}
