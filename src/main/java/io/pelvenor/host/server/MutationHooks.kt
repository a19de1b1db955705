package io.pelvenor.host.server

import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.JoinedTicket
import io.pelvenor.host.replication.ReplicationBus
import io.pelvenor.host.replication.ReplicationEvent

/** Carries the replay hook and the replication fan-out for an applied mutation. */
class MutationHooks(
    val replayHook: (() -> Unit)?,
    private val capturedAppend: () -> ReplayLogger.AppendResult?,
    private val replicationBus: ReplicationBus?,
    val procedure: String,
    val inputJson: String,
) {
    /**
     * Carries the freshly-appended ReplayLog row's coordinates onto the replication bus.
     * Silent no-op when no replay row was appended.
     */
    fun broadcast(joinedTicket: JoinedTicket? = null) {
        // capturedAppend is read only when broadcast runs, so it sees an append made during the
        // mutation.
        val appended = capturedAppend() ?: return
        // Without a replication bus the append is still required, but nothing is emitted.
        replicationBus?.emit(
            ReplicationEvent(
                idempotencyKey = appended.idempotencyKey,
                hostDeviceSid = appended.hostDeviceSid,
                term = appended.term,
                procedure = procedure,
                inputJson = inputJson,
                originatedAt = appended.originatedAt,
                joinedTicket = joinedTicket,
                epochId = appended.epochId,
            ),
        )
    }
}
