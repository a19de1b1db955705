package io.pelvenor.host.server

import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replication.ReplicationAuth
import io.pelvenor.host.replication.ReplicationBus

/**
 * Optional collaborators for the server. Every field defaults to null.
 *
 * - [hostEligibleHashesProvider] returns the hashes this host considers eligible.
 */
data class ServerOptions(
    val replayLogger: ReplayLogger? = null,
    val replicationBus: ReplicationBus? = null,
    val replicationAuth: ReplicationAuth? = null,
    val connectionTracker: ConnectionTracker? = null,
    val hostEligibleHashesProvider: (() -> List<String>)? = null,
)
