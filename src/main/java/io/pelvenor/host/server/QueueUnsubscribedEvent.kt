package io.pelvenor.host.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Socket event sent when a queue subscription is stopped.
 */
@Serializable
@SerialName("queue:unsubscribed")
data class QueueUnsubscribedEvent(
  /** Event identifier for unsubscription confirmation. */
  val event: String = "queue:unsubscribed",
  /** Queue identifier that was unsubscribed. */
  val queueId: String,
)
