package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide shutdown latch for the desktop app. The canonical
 * implementation is [ShutdownLifecycle]; this object holds the single
 * shared instance.
 */
internal object AppShutdown {
    /**
     * Built once on first use of AppShutdown; all callers share this instance.
     */
    val lifecycle = ShutdownLifecycle()

    /** True once shutdown has begun. */
    val begun: AtomicBoolean
        get() = lifecycle.begun
}
