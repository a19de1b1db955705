package io.pelvenor.host.procedures

/**
 * Result of calling the next ticket: the ticket now called (null when nobody waits) and the
 * tickets this desk had called before, now completed.
 */
data class CallNextResult(
    val ticket: TicketDto?,
    val completedPrior: List<TicketDto>,
)
