/*
 * JSON input of skipCurrent: the queue and the ticket expected to be called.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class SkipCurrentInput(val queueId: String, val expectedTicketId: String)
