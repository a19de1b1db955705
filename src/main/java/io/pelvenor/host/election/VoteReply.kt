/*
 * Immutable kotlinx-serializable reply pairing a Long term with a Boolean granted flag.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

@Serializable
data class VoteReply(
    val term: Long,
    val granted: Boolean,
)
