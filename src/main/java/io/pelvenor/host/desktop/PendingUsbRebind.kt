package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicReference

class PendingUsbRebind {
    /**
     * Holds at most one pair of old binding and replacement. A later offer overwrites an earlier
     * one.
     */
    private val pending = AtomicReference<Pair<UsbBinding, UsbBinding>?>(null)

    /** Offer the updated binding for the USB device a successful print went to. */
    fun offer(bound: UsbBinding, result: PrintResult) {
        // Failed prints and results without a device offer nothing and leave any pending pair
        // untouched.
        val observed = result.usbDevice?.takeIf { result.ok } ?: return
        updatedUsbBinding(bound, observed)?.let { pending.set(bound to it) }
    }

    /** Consume the pending replacement, returning it only if it was offered for [current]. */
    fun take(current: UsbBinding?): UsbBinding? =
        pending.getAndSet(null)?.let { (waiting, replacement) -> replacement.takeIf { current == waiting } }
}
