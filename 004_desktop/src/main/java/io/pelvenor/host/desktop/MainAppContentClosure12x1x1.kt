package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.Updater
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a single update check, passing `true` as the first argument and
 * leaving the second at its default.
 */
internal class MainAppContentClosure12x1x1(
    private val updater: Updater,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        updater.checkForUpdate(true)
    }
}
