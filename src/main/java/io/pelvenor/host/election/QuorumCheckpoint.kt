/*
 * Plain value type pairing a log index and term with a payload.
 */
package io.pelvenor.host.election

data class QuorumCheckpoint(
    val index: Long,
    val term: Long,
    val payload: String,
)
