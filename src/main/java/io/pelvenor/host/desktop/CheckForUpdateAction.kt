package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.Updater

import kotlinx.coroutines.CoroutineScope

/** Runs an update check, leaving the updater's second option at its default. */
internal class CheckForUpdateAction(
    private val updater: Updater,
) : suspend (CoroutineScope) -> Unit {
    /**
     * scope is unused; the check runs on the caller's coroutine with a single true argument.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        updater.checkForUpdate(true)
    }
}
