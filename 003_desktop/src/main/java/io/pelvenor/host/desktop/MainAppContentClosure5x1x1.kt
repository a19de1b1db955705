package io.pelvenor.host.desktop

import kotlinx.coroutines.CoroutineScope

internal class MainAppContentClosure5x1x1 : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = resolveLanApiEndpoint()
}
