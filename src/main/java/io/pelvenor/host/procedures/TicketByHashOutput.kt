package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

/** What a customer's ticket page shows; [position] counts the tickets waiting before it. */
@Serializable
data class TicketByHashOutput(
    val id: String,
    val number: Int,
    val status: String,
    val queueId: String,
    val queueName: String,
    val position: Int? = null,
)
