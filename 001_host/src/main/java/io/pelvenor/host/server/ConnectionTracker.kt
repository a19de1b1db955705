package io.pelvenor.host.server

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Known device role values reported by connecting clients.
 */
internal val KNOWN_DEVICE_ROLES: Set<String> = setOf(
    "kiosk",
    "display",
    "desk",
)

/**
 * Per-role connection counter.
 *
 * Thread-safe via [MutableStateFlow.update]; safe to call from listener
 * threads and readers concurrently.
 */
class ConnectionTracker {
    private val state = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Current per-role connection count, newest snapshot. */
    val connectedByRole: StateFlow<Map<String, Int>> = state.asStateFlow()

    internal fun increment(role: String) {
        state.update { current ->
            val prev = current[role] ?: 0
            current + (role to (prev + 1))
        }
    }

    internal fun decrement(role: String) {
        state.update { current ->
            val prev = current[role] ?: 0
            val next = (prev - 1).coerceAtLeast(0)
            if (next == 0) current - role else current + (role to next)
        }
    }
}
