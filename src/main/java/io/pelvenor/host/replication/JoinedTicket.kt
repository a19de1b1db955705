package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

/**
 * Compact wire projection of a ticket: just its id, [hash] and number.
 */
@Serializable
data class JoinedTicket(
    val ticketId: String,
    val hash: String,
    val number: Int,
)
