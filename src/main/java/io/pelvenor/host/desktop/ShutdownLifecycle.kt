package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean

/** The desktop app's shutdown latch: [begun] flips once, and only the first [requestShutdown] runs its action. */
class ShutdownLifecycle {
    val begun = AtomicBoolean(false)

    fun requestShutdown(action: () -> Unit) {
        // compareAndSet lets exactly one caller across threads run its action; later requests are
        // dropped.
        if (begun.compareAndSet(false, true)) action()
    }
}
