/*
 * Represents election progress as one of three states, each with an optional epoch id.
 */
package io.pelvenor.host.election

sealed class ElectionState {
    /**
     * All three subclasses default epochId to null.
     */
    abstract val epochId: String?
    data class Passive(val currentTerm: Long, override val epochId: String? = null) : ElectionState()
    data class Claiming(val targetTerm: Long, val claimAtMs: Long, override val epochId: String? = null) : ElectionState()
    data class Active(val term: Long, override val epochId: String? = null) : ElectionState()
}
