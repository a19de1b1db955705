package io.pelvenor.host

internal class NativeBackendRuntimeProxyClosure(private val receiver: NativeLocalSelector) : () -> Unit {
    override fun invoke() {
        receiver.invalidate()
    }
}
