package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

/** The state of one queue: who waits next, who was called, and the desk's current ticket. */
@Serializable
data class QueueSnapshotDto(
    val queueId: String,
    val name: String,
    val status: String,
    val waitingCount: Int,
    val nextWaiting: List<NextTicketDto>,
    val recentCalled: List<NextTicketDto>,
    val current: TicketDto? = null,
)
