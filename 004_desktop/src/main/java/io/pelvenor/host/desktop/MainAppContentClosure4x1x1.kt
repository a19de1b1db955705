package io.pelvenor.host.desktop

import kotlinx.coroutines.CoroutineScope

/** Resolves the LAN API endpoint inside a coroutine. */
internal class MainAppContentClosure4x1x1 : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = resolveLanApiEndpoint()
}
