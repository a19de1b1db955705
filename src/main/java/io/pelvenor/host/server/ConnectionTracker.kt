package io.pelvenor.host.server

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory tracker of how many connections are currently open,
 * bucketed by role.
 *
 * Emits a `Map<String, Int>` through a [StateFlow] so any subscriber
 * can read the current snapshot or observe changes without polling.
 */
class ConnectionTracker {
    /**
     * update may rerun its lambda under contention, so the lambdas below must have no side
     * effects.
     */
    private val state = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Observable snapshot of currently connected client counts by role. */
    val connectedByRole: StateFlow<Map<String, Int>> = state.asStateFlow()

    /** Increment the connection count for [role]. */
    internal fun increment(role: String) = state.update { current ->
        val prev = current[role] ?: 0
        // Infix to binds looser than +, so this stores prev + 1.
        current + (role to prev + 1)
    }

    /**
     * Decrement the connection count for [role]. When the count hits 0
     * the key is removed from the map entirely so snapshots stay clean.
     */
    internal fun decrement(role: String) = state.update { current ->
        val prev = current[role] ?: 0
        // Decrementing an absent role clamps to 0 rather than going negative, so an unmatched
        // decrement is absorbed.
        val next = (prev - 1).coerceAtLeast(0)
        if (next == 0) current - role else current + (role to next)
    }
}
