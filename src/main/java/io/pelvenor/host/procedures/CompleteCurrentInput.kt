/*
 * JSON input of completeCurrent: the queue and the ticket the desk expects to be called.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CompleteCurrentInput(val queueId: String, val expectedTicketId: String)
