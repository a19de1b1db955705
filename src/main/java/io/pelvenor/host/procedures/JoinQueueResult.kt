package io.pelvenor.host.procedures

/**
 * Result of joining a queue.
 */
data class JoinQueueResult(
    val output: JoinQueueOutput,
    val ticketId: String
)
