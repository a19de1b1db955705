/*
 * Serializable message from a sender to a recipient; signature and bodyBytes have defaults, so
 * encoded input may omit them.
 */
package io.pelvenor.host.election

import kotlinx.serialization.Serializable

@Serializable
data class QuorumMessage(
    val sender: String,
    val recipient: String,
    val nonce: String,
    val operation: String,
    val payload: String,
    val signature: String = "",
    val bodyBytes: Int = 0,
)
