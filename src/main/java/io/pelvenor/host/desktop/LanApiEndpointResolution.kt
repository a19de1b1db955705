/*
 * Adapts resolveLanApiEndpoint into a suspend function over a coroutine scope that returns its
 * endpoint string.
 */
package io.pelvenor.host.desktop

import kotlinx.coroutines.CoroutineScope

internal class LanApiEndpointResolution : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = resolveLanApiEndpoint()
}
