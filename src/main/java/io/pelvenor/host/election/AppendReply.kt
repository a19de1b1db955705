/*
 * Immutable kotlinx-serializable record of a term, an acceptance flag and a match index.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

@Serializable
public data class AppendReply(
    val term: Long,
    val accepted: Boolean,
    val matchIndex: Long,
)
