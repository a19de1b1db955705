package io.pelvenor.host.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Queue error event carrying a diagnostic message; `event` defaults to
 * `queue:error`.
 */
@Serializable
@SerialName("queue:error")
internal data class QueueErrorEvent(
    val event: String = "queue:error",
    val message: String,
)
