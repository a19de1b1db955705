/*
 * JSON input of ticketByHash: the customer-facing hash of the ticket to look up.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class TicketByHashInput(val hash: String)
