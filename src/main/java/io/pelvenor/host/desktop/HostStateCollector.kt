/*
 * Mirrors each host value emitted by a flow into a Compose state, so a null emission clears the
 * held host.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import io.pelvenor.host.PelvenorHost
import kotlinx.coroutines.flow.FlowCollector

internal class HostStateCollector(private val hostState: MutableState<PelvenorHost?>) : FlowCollector<PelvenorHost?> {
    override suspend fun emit(value: PelvenorHost?) {
        hostState.value = value
    }
}
