package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

/**
 * The queue state of a location: queues, tickets and device sessions, as the cloud's backup
 * snapshot delivers it and as the quorum carries it between hosts.
 */
@Serializable
data class ReplicationSnapshot(
    val queues: List<SnapshotQueue> = emptyList(),
    val tickets: List<SnapshotTicket> = emptyList(),
    val deviceSessions: List<SnapshotDeviceSession> = emptyList(),
    val highWaterMark: String? = null,
    val hostEligibleHashes: List<String> = emptyList(),
)
