/*
 * Restarts hosting on the native backend on the IO dispatcher, stores any failure message in
 * shared state, and clears the restarting flag whether or not the restart succeeded.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState

import io.pelvenor.host.NativeBackendRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestartServerAction(
    private val backendDelegate: MutableState<NativeBackendRuntime?>,
    private val lastServerErrorDelegate: MutableState<String?>,
    private val restartingDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                // A missing backend makes requireNotNull throw IllegalArgumentException, which the
                // catch below turns into a stored error message.
                requireNotNull(backendDelegate.value).restartHosting()
            }
        } catch (error: Exception) {
            lastServerErrorDelegate.value = error.message ?: "Host restart failed"
        } finally {
            restartingDelegate.value = false
        }
    }
}
