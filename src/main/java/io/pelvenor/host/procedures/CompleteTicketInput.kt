/*
 * JSON input of completeTicket: the id of the ticket to complete.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CompleteTicketInput(val ticketId: String)
