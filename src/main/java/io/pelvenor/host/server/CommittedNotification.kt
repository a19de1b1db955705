package io.pelvenor.host.server

import kotlinx.serialization.Serializable

/**
 * Pairs a queue id with the [QueueEventPayload] committed to it.
 */
@Serializable
data class CommittedNotification(
    val queueId: String,
    val payload: QueueEventPayload,
)
