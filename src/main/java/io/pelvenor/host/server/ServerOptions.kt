package io.pelvenor.host.server

import io.pelvenor.host.election.QuorumRuntime

/**
 * Collaborators of the host server: the quorum that commits mutations, the commands it applies,
 * whether the cloud is reachable (local writes are refused while it is), and the per-role
 * connection counter.
 */
data class ServerOptions(
    val quorumRuntime: QuorumRuntime,
    val quorumCommands: QuorumCommands,
    val cloudReachable: () -> Boolean,
    val connectionTracker: ConnectionTracker? = null,
)
