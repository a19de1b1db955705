package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

/** A ticket as desks and displays see it. */
@Serializable
data class TicketDto(
    val id: String,
    val queueId: String,
    val number: Int,
    val hash: String,
    val status: String,
    val calledByDeviceSessionId: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
