package io.pelvenor.host

import io.pelvenor.host.server.QuorumCommands

/** Applies one committed quorum entry. */
internal class QuorumEntryApplier(private val commands: QuorumCommands) : (String) -> Unit {
    /**
     * Each committed entry goes to QuorumCommands.apply as raw text.
     */
    override fun invoke(raw: String) = commands.apply(raw)
}
