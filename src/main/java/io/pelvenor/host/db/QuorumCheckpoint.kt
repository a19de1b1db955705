/*
 * Immutable value holding a log index, term and string payload.
 */
package io.pelvenor.host.db

data class QuorumCheckpoint(
    val singleton: Long,
    val logIndex: Long,
    val term: Long,
    val payload: String
)
