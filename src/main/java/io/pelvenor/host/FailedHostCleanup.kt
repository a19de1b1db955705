/*
 * Stops a host after a failure; an exception from stopping is attached to that failure as
 * suppressed, not thrown.
 */
package io.pelvenor.host

import kotlinx.coroutines.CoroutineScope

internal class FailedHostCleanup(
    private val next: PelvenorHost,
    private val failure: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            next.stop()
        } catch (cleanup: Throwable) {
            failure.addSuppressed(cleanup)
        }
    }
}
