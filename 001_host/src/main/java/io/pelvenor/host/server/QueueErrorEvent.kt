package io.pelvenor.host.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error control frame: `{"event":"queue:error","message":...}`.
 */
@Serializable
@SerialName("queue:error")
private data class QueueErrorEvent(
    val event: String = "queue:error",
    val message: String,
)
