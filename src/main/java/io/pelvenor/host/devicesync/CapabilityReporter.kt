package io.pelvenor.host.devicesync

/** Reports this host's capability tokens to the cloud; returns the recorded count, or null on failure. */
fun interface CapabilityReporter {
    /**
     * Null means failure, which is distinct from a successful report that recorded zero.
     */
    suspend fun report(input: ReportCapabilitiesInput): Int?
}
