/*
 * Runs embedded-browser startup as a suspend function of a coroutine scope. It picks the JCEF path
 * on macOS and the KCEF path elsewhere, and copies every reported KcefInitState into one shared
 * Compose state.
 */
package io.pelvenor.host.desktop.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CefInitialization(
    private val jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    private val kcefInit: suspend (List<String>, (KcefInitState) -> Unit) -> Unit,
    private val kcefState: MutableState<KcefInitState>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used. The call suspends until the chosen initializer returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // macOS initializes through JCEF; elsewhere KCEF gets the verify arguments.
        if (isMacOs()) {
            jcefInit { state -> kcefState.value = state }
        } else {
            kcefInit(verifyCefArgs()) { state -> kcefState.value = state }
        }
    }
}
