/*
 * Immutable kotlinx-serializable message holding two Long terms, an index, a leader string and a
 * string payload.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotRequest(
    val term: Long,
    val leader: String,
    val index: Long,
    val snapshotTerm: Long,
    val payload: String,
)
