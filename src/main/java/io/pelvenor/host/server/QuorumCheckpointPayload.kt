package io.pelvenor.host.server

import io.pelvenor.host.replication.ReplicationSnapshot
import kotlinx.serialization.Serializable

/**
 * Quorum checkpoint: a replication snapshot together with the pending replays and gated queue ids.
 */
@Serializable
internal data class QuorumCheckpointPayload(
    val snapshot: ReplicationSnapshot,
    val baselineReady: Boolean,
    /** Replays still pending at checkpoint time. */
    val pending: List<PendingReplay>,
    /** Ids of the gated queues; omitted from the encoding when empty. */
    val gatedQueueIds: List<String> = emptyList(),
)
