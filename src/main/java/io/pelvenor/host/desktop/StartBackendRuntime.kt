/*
 * Starts the native backend runtime when invoked, passing it the scope given at construction
 * rather than the scope argument.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.NativeBackendRuntime
import kotlinx.coroutines.CoroutineScope

internal class StartBackendRuntime(
    private val runtime: NativeBackendRuntime,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        runtime.start(scope)
    }
}
