/*
 * JSON input of skipTicket: the id of the ticket to skip.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class SkipTicketInput(val ticketId: String)
