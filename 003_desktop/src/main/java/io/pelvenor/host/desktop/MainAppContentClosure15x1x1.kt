package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.Updater
import kotlinx.coroutines.CoroutineScope

internal class MainAppContentClosure15x1x1(
    private val updater: Updater,
    private val shutdown: DesktopShutdown,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updater.refreshAndDownload { available ->
            triggerDownload(updater, available, MainAppContentClosure15x1x1x1x1(shutdown))
        }
    }
}
