/*
 * Serializable vote request carrying a term, candidate, last index and last term.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

@Serializable
data class VoteRequest(
    val term: Long,
    val candidate: String,
    val lastIndex: Long,
    val lastTerm: Long,
)
