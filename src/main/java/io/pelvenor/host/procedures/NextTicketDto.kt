package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

/**
 * DTO for next ticket.
 */
@Serializable
data class NextTicketDto(
    val id: String,
    val number: Int
)
