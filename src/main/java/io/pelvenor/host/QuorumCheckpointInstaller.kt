package io.pelvenor.host

import io.pelvenor.host.server.QuorumCommands

/** Installs a quorum checkpoint received from the leader. */
internal class QuorumCheckpointInstaller(private val commands: QuorumCommands) : (String) -> Unit {
    /**
     * Passes the raw checkpoint text unchanged to QuorumCommands.applyCheckpoint.
     */
    override fun invoke(raw: String) = commands.applyCheckpoint(raw)
}
