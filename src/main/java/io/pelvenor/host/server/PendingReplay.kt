package io.pelvenor.host.server

import kotlinx.serialization.Serializable

/**
 * The host's pending-replay queue entry, capturing the full replay shape.
 */
@Serializable
data class PendingReplay(
    val procedure: String,
    val inputJson: String,
    val hostDeviceSid: String,
    val term: Long,
    val epochId: String?,
    val idempotencyKey: String,
    val originatedAt: String,
)
