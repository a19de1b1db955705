/*
 * Runs the download for one already-found available update as a scope-taking suspend action,
 * passing the shutdown request to downloadUpdateForAvailable as a callback.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterState

import kotlinx.coroutines.CoroutineScope

internal class DownloadUpdateAction(
    private val updater: Updater,
    private val available: UpdaterState.Available,
    private val shutdown: DesktopShutdown,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        downloadUpdateForAvailable(updater, available, shutdown::request)
    }
}
