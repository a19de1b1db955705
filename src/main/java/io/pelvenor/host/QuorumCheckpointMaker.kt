package io.pelvenor.host

import io.pelvenor.host.server.QuorumCommands

/** Makes the quorum checkpoint from the host's queue state. */
internal class QuorumCheckpointMaker(private val commands: QuorumCommands) : () -> String {
    /**
     * The checkpoint is exactly the text makeCheckpoint returns; nothing is added here.
     */
    override fun invoke(): String = commands.makeCheckpoint()
}
