/*
 * JSON input of cancelTicket, which finds the ticket by its hash, not its id.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CancelTicketInput(val hash: String)
