/*
 * Immutable value holding a term, a nullable vote and two Long indexes.
 */
package io.pelvenor.host.election

data class QuorumState(
    val term: Long,
    val votedFor: String?,
    val commitIndex: Long,
    val appliedIndex: Long,
)
