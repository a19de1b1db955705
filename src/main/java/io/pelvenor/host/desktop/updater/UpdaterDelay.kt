package io.pelvenor.host.desktop.updater

import kotlinx.coroutines.delay

/**
 * Suspending delay function: suspends for the given number of milliseconds.
 */
internal class UpdaterDelay : suspend (Long) -> Unit {
    /**
     * Being a suspend function type, an instance can be passed wherever a delay function is
     * expected.
     */
    override suspend fun invoke(ms: Long) {
        // Cancellable: throws CancellationException if the coroutine is cancelled while waiting.
        delay(ms)
    }
}
