/*
 * Refreshes the guard for the given host, using the time value fixed when the task was built.
 */
package io.pelvenor.host

internal class GuardRefreshTask(
    private val guard: GuardRefresh,
    private val current: PelvenorHost,
    private val guardNow: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        guard.refresh(current, guardNow)
    }
}
