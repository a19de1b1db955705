package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-lifecycle flag read by [installShutdownExceptionGuard] to recognise the benign Skiko
 * teardown race.
 */
internal object AppShutdown {
    /** `true` once application shutdown has begun. */
    val begun = AtomicBoolean(false)
}
