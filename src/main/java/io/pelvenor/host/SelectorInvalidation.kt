/*
 * Adapts the invalidate call of a NativeLocalSelector into a no-argument function.
 */
package io.pelvenor.host

internal class SelectorInvalidation(private val receiver: NativeLocalSelector) : () -> Unit {
    override fun invoke() {
        receiver.invalidate()
    }
}
