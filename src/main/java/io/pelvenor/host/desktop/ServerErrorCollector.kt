/*
 * Copies each emitted server error string, including null, into a Compose state that holds the
 * last error.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ServerErrorCollector(private val lastServerErrorState: MutableState<String?>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        lastServerErrorState.value = value
    }
}
