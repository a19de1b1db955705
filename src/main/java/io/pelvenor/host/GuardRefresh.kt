package io.pelvenor.host

import io.pelvenor.host.devicesync.GatedQueueSync

// Periodic guard refresh. A source is eligible while the cloud is reachable
// and a pairing is present; a refresh is due once `guardMs` has passed since
// the last attempt.
class GuardRefresh(private val guardMs: Long) {
    private var nextAt = 0L

    fun reset() {
        nextAt = 0L
    }

    fun eligible(source: GuardSource, cloudReachable: Boolean, paired: String?): Boolean {
        return cloudReachable && !paired.isNullOrBlank()
    }

    /**
     * nextAt starts at 0, so the first check, and the first after reset, is always due.
     */
    fun due(now: Long): Boolean = now >= nextAt

    /**
     * Records the cadence attempt and syncs the gated queues.
     *
     * A failed sync is reported as an [IllegalStateException] carrying the
     * failure reason.
     */
    suspend fun refresh(source: GuardSource, now: Long) {
        // Set before syncing, so a failed sync still waits guardMs before the next attempt.
        nextAt = now + guardMs
        val result = source.syncGatedQueues()
        check(result !is GatedQueueSync.SyncResult.Failed) {
            "Reservation guard signal unavailable: ${(result as GatedQueueSync.SyncResult.Failed).reason}"
        }
    }
}
