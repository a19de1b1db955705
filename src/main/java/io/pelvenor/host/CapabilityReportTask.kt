/*
 * Reports the host's capabilities and, only when that call returns without throwing, stores the
 * host as reported.
 */
package io.pelvenor.host

import java.util.concurrent.atomic.AtomicReference

internal class CapabilityReportTask(
    private val current: PelvenorHost,
    private val reportedHost: AtomicReference<PelvenorHost?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        current.reportCapabilities()
        reportedHost.set(current)
    }
}
