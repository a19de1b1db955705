/*
 * Wraps loop.resolveTarget as a suspend function value, turning an election state and a peer map
 * into a target, or null.
 */
package io.pelvenor.host.replication

import io.pelvenor.host.election.ElectionState
import io.pelvenor.host.mdns.MdnsPeer

internal class PassiveReplicationLoopTargetResolver(
    private val loop: PassiveReplicationLoop,
) : suspend (ElectionState, Map<String, MdnsPeer>) -> PassiveReplicationLoop.Target? {

    override suspend fun invoke(state: ElectionState, peerMap: Map<String, MdnsPeer>): PassiveReplicationLoop.Target? =
        loop.resolveTarget(state, peerMap)
}
