package io.pelvenor.host

/**
 * Outage state machine.
 *
 * Tracks whether the desk is routing through the cloud mirror or the local host
 * and fires a [Transition] when the posture changes.
 *
 * Policy:
 * - While on [BackendSource.Cloud]: each consecutive failed probe increments the
 *   miss counter. After [missThreshold] consecutive misses the machine transitions
 *   to [BackendSource.Local].
 * - While on [BackendSource.Local]: ANY successful probe immediately transitions
 *   back to [BackendSource.Cloud] and resets the counter.
 *
 * There is no internal synchronisation.
 */
class OutageStateMachine(
    private val missThreshold: Int = 3,
) {
    /**
     * A backend-source transition that occurred as a result of a probe result.
     */
    data class Transition(
        val from: BackendSource,
        val to: BackendSource,
    )

    init {
        /**
         * A threshold below 1 is rejected at construction; with 1, a single failed Cloud probe
         * switches to Local.
         */
        require(missThreshold >= 1) {
            "OutageStateMachine.missThreshold must be at least 1, got $missThreshold"
        }
    }

    private var current: BackendSource = BackendSource.Cloud
    private var consecutiveMisses: Int = 0

    /** The backend the desk is currently routing through. */
    fun currentSource(): BackendSource = current

    /** The number of consecutive failed probes since the last success. */
    fun missCount(): Int = consecutiveMisses

    /**
     * Process a single probe outcome and return a [Transition] if the posture changed,
     * or `null` if no state change occurred.
     *
     * @param success `true` when the probe succeeded; `false` otherwise.
     */
    fun onProbeResult(success: Boolean): Transition? {
        return if (success) {
            // A success on either backend resets the miss counter.
            consecutiveMisses = 0
            // On Cloud a success only clears the counter and returns null.
            if (current == BackendSource.Local) {
                // One clean probe on Local is sufficient to trust Cloud again.
                current = BackendSource.Cloud
                Transition(from = BackendSource.Local, to = BackendSource.Cloud)
            } else {
                null
            }
        } else {
            if (current == BackendSource.Local) {
                // Already on Local — nothing more to fail into; misses keep counting.
                consecutiveMisses++
                null
            } else {
                // Incrementing before the check means that, with the default of 3, misses one and
                // two return null and the third returns the Cloud-to-Local transition.
                consecutiveMisses++
                if (consecutiveMisses >= missThreshold) {
                    // The counter is not reset here, so missCount keeps rising from the threshold
                    // while on Local.
                    current = BackendSource.Local
                    Transition(from = BackendSource.Cloud, to = BackendSource.Local)
                } else {
                    null
                }
            }
        }
    }
}
