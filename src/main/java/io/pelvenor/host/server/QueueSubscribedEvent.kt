package io.pelvenor.host.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Socket event confirming a queue subscription.
 */
@Serializable
@SerialName("queue:subscribed")
data class QueueSubscribedEvent(
  /** Event identifier for subscription confirmation. */
  val event: String = "queue:subscribed",
  /** Queue identifier that was subscribed. */
  val queueId: String,
)
