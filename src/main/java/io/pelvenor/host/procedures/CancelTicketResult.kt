package io.pelvenor.host.procedures

/**
 * Result of cancelling a ticket: the queue and ticket it touched, and the output sent back.
 */
data class CancelTicketResult(
    val queueId: String,
    val ticketId: String,
    val output: CancelTicketOutput,
)
