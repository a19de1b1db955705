package io.pelvenor.host.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subscription confirmation frame: `{"event":"queue:subscribed","queueId":...}`.
 */
@Serializable
@SerialName("queue:subscribed")
private data class QueueSubscribedEvent(
    val event: String = "queue:subscribed",
    val queueId: String,
)
