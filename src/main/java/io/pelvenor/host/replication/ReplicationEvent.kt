package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

/**
 * A replicated procedure call, identified by [idempotencyKey] and tagged with
 * the originating host and its [term].
 *
 * [joinedTicket] and [epochId] are optional fields. They default to null so
 * events that lack them still deserialise.
 */
@Serializable
data class ReplicationEvent(
    val idempotencyKey: String,
    val hostDeviceSid: String,
    val term: Long,
    val procedure: String,
    val inputJson: String,
    val originatedAt: String,
    val joinedTicket: JoinedTicket? = null,
    val epochId: String? = null,
)
