@file:JvmName("PassiveReplicationLoopKt")

package io.pelvenor.host.replication

import io.pelvenor.host.election.ElectionState
import io.pelvenor.host.mdns.MdnsPeer
import org.slf4j.Logger

internal fun applySnapshotThenResolveHighWater(
    snapshot: ReplicationSnapshot,
    apply: (ReplicationSnapshot) -> Unit,
    seedGossip: (List<String>) -> Unit,
    log: Logger,
): String? {
    apply(snapshot)
    val hashes = snapshot.hostEligibleHashes
    if (hashes.isNotEmpty()) {
        runCatching { seedGossip(hashes) }.onFailure { log.warn("replication: gossip hash sink threw", it) }
    }
    return snapshot.highWaterMark
}

/**
 * Apply [event]; if the applier throws, log the failure and report it through
 * [onReplicationHealth] when one is given.
 */
internal fun applyEventAndReportHealth(
    event: ReplicationEvent,
    apply: (ReplicationEvent) -> Unit,
    onReplicationHealth: ((String?) -> Unit)?,
    log: Logger,
) {
    runCatching { apply(event) }
        .onFailure { err ->
            log.warn("replication: applier threw on ${event.idempotencyKey}", err)
            onReplicationHealth?.invoke(
                "Failed to apply mirrored event ${event.idempotencyKey}: ${err.message ?: err::class.simpleName}",
            )
        }
}

/**
 * Pick the replication source for the current election state and discovered
 * peers, or `null` when there isn't one to replicate from. Deterministic and
 * tie-broken: highest term, then lexicographically smallest device session id.
 */
internal fun resolveActiveTarget(
    state: ElectionState,
    peerMap: Map<String, MdnsPeer>,
    selfDeviceSessionId: String,
): PassiveReplicationLoop.Target? {
    // We are the active host — nothing to replicate from.
    if (state is ElectionState.Active) return null

    // No peer announces a positive term yet.
    val maxTerm = peerMap.values.maxOfOrNull { it.term } ?: 0L
    if (maxTerm <= 0L) return null

    val active = peerMap.values
        .filter { it.term == maxTerm }
        .minByOrNull { it.deviceSessionId }
        ?: return null

    // Guard so a node never tries to replicate from itself.
    if (active.deviceSessionId == selfDeviceSessionId) return null
    return PassiveReplicationLoop.Target(active.deviceSessionId, active.host, active.port, active.term)
}
