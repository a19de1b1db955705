/*
 * JSON input of callTicket: the id of the one ticket to call.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CallTicketInput(val ticketId: String)
