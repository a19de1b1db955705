/*
 * Holds polling intervals in milliseconds and estimates how many calls per minute they produce.
 */
package io.pelvenor.host

public data class NativeCloudCadence(
    val probeMs: Long = 5_000,
    val probeMissMs: Long = 2_000,
    val configurationMs: Long = 300_000,
    val retryMs: Long = 30_000,
    val snapshotMs: Long = 15_000,
    val guardMs: Long = 120_000,
    val loopMs: Long = 1_000,
    val selectionMs: Long = 250,
    val synchronizationMs: Long = 2_000,
) {
    /**
     * Sums 60000 divided by each included interval; with the defaults and both flags true, 0.2 +
     * 0.5 + 4 = 4.7.
     */
    public fun trpcCallsPerMinute(hosts: Boolean, leader: Boolean = false): Double =
        60_000.0 / configurationMs +
            (if (hosts) 60_000.0 / guardMs else 0.0) +
            (if (leader) 60_000.0 / snapshotMs else 0.0)
}
