package io.pelvenor.host.db

/**
 * The row shape of the `SelectUnapplied` query.
 */
data class SelectUnappliedPage(
    val idempotencyKey: String,
    val hostDeviceSid: String,
    val term: Long,
    val procedure: String,
    val inputJson: String,
    val originatedAt: String,
    val epochId: String?,
)
