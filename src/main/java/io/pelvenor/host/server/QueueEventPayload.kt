/*
 * Defines the closed set of serializable queue event messages, with each subclass's SerialName
 * used as the type tag that tells a decoder which event it holds.
 */
package io.pelvenor.host.server

import io.pelvenor.host.procedures.TicketDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
sealed class QueueEventPayload {

    @Serializable
    @SerialName("queue:status")
    data class QueueStatus(val queueId: String, val status: String) : QueueEventPayload()

    @Serializable
    @SerialName("joined")
    data class Joined(val ticketId: String) : QueueEventPayload()

    /**
     * Unlike Joined and Cancelled, which carry only a ticket id, Updated carries the full
     * TicketDto.
     */
    @Serializable
    @SerialName("updated")
    data class Updated(val ticket: TicketDto) : QueueEventPayload()

    @Serializable
    @SerialName("cancelled")
    data class Cancelled(val ticketId: String) : QueueEventPayload()
}
