/*
 * Asks the current host, if one is set, to report its capabilities when invoked; with no host
 * nothing happens.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.CoroutineScope

internal class PairingCapabilityReport(
    private val hostState: MutableState<PelvenorHost?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hostState.value?.reportCapabilities()
    }
}
