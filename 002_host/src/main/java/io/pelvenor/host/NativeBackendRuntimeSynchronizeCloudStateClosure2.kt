package io.pelvenor.host

internal class NativeBackendRuntimeSynchronizeCloudStateClosure2(
    private val guard: GuardRefresh,
    private val current: PelvenorHost,
    private val guardNow: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        guard.refresh(current as GuardSource, guardNow)
    }
}
