/*
 * Serialized reply to a cancel: the ticket's id and its new status.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CancelTicketOutput(
    val id: String,
    val status: String,
)
