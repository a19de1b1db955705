package io.pelvenor.host.server

import kotlinx.serialization.Serializable

/**
 * Ticket push frame: `{"event":"queue:ticket","payload":{...}}`.
 */
@Serializable
data class QueueEventEnvelope(
    val event: String = "queue:ticket",
    val payload: QueueEventPayload,
)
