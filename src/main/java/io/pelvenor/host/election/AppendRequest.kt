/*
 * Immutable kotlinx-serializable record of a term, a leader string, the previous index and term,
 * QuorumEntry items and a commit index.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

/**
 * The entries list only serializes if QuorumEntry has a kotlinx serializer of its own.
 */
@Serializable
public data class AppendRequest(
    val term: Long,
    val leader: String,
    val previousIndex: Long,
    val previousTerm: Long,
    val entries: List<QuorumEntry>,
    val commitIndex: Long,
)
