package io.pelvenor.host.election

import kotlinx.serialization.Serializable

/** One replicated storage command. */
@Serializable
data class QuorumEntry(
    val index: Long,
    val term: Long,
    val command: String,
)
