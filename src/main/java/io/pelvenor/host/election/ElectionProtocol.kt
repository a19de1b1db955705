package io.pelvenor.host.election

import io.pelvenor.host.replay.newUuidV7
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Stateful election protocol.
 *
 * Deterministic priority-ordered claim (Raft-like, without log replication): each eligible
 * passive host maintains a delayed claim timer whose length is `priority_index * claimDelayMs`
 * where `priority_index` is its rank among currently-observed eligible peers. The host ranked
 * first claims first. Peers that observe an active advertisement cancel their pending claim.
 * Terms increase monotonically; a host that sees another peer asserted at the max term is a
 * follower.
 */
public class ElectionProtocol(
    private val selfDeviceSessionId: String,
    private val selfPriority: Int?,
    private val claimDelayMs: Long = 200L,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    init {
        require(selfDeviceSessionId.isNotBlank()) { "selfDeviceSessionId must not be blank" }
        // Each priority rank waits claimDelayMs, which must be between 1 ms and 60 s.
        require(claimDelayMs in 1..60_000) { "claimDelayMs out of range: $claimDelayMs" }
    }

    private val log = LoggerFactory.getLogger(ElectionProtocol::class.java)

    // Starts passive at term 0, before any peer has claimed.
    private val _state: MutableStateFlow<ElectionState> = MutableStateFlow(ElectionState.Passive(currentTerm = 0L))
    public val state: StateFlow<ElectionState> = _state.asStateFlow()

    private var claimJob: Job? = null

    /**
     * Called on any observable peer-set or active-reachability change. Safe to call repeatedly
     * with equivalent state.
     */
    public fun onPeerUpdate(
        peers: Map<String, PeerSnapshot>,
        activeReachable: Boolean,
    ) {
        // With no peers the max term is 0, meaning nobody has claimed yet.
        val maxTerm = peers.values.maxOfOrNull(PeerSnapshot::term) ?: 0L

        // Ineligible hosts never claim; they only track the highest term seen.
        if (selfPriority == null) {
            cancelClaim("self not eligible")
            _state.value = ElectionState.Passive(currentTerm = maxTerm, epochId = epochAtMaxTerm(peers, maxTerm))
            return
        }

        if (activeReachable) {
            cancelClaim("cloud reachable")
            _state.value = ElectionState.Passive(currentTerm = maxTerm, epochId = epochAtMaxTerm(peers, maxTerm))
            return
        }

        // Cloud unreachable + we are eligible. Is there already somebody else who has claimed
        // at the max term? If so, we're a follower.
        val activeAdvertiser = peers.values
            .filter { it.term == maxTerm && maxTerm > 0L }
            .minByOrNull { it.deviceSessionId }
        // A max term of 0 means no advertiser. Ties at the max term go to the lowest
        // deviceSessionId, so every peer picks the same one.
        if (activeAdvertiser != null && activeAdvertiser.deviceSessionId != selfDeviceSessionId) {
            cancelClaim("peer ${activeAdvertiser.deviceSessionId} is active at term=$maxTerm")
            _state.value = ElectionState.Passive(
                currentTerm = maxTerm,
                epochId = activeAdvertiser.epochId,
            )
            return
        }
        // Our own claim shows up in peers: stay Active and keep the previous epoch if the snapshot
        // has none.
        if (activeAdvertiser != null && activeAdvertiser.deviceSessionId == selfDeviceSessionId) {
            // Already asserted this active locally.
            _state.value = ElectionState.Active(
                term = maxTerm,
                epochId = activeAdvertiser.epochId ?: _state.value.epochId,
            )
            return
        }

        // Nobody has claimed: schedule our own claim after priority-indexed delay.
        val eligiblePeers = peers.values
            .filter { it.priority != null }
            .sortedWith(compareBy<PeerSnapshot> { it.priority!! }.thenBy { it.deviceSessionId })
        // myIndex is -1 when self is not among the peers; selfPriority then serves as the rank.
        val myIndex = eligiblePeers.indexOfFirst { it.deviceSessionId == selfDeviceSessionId }
        val effectiveIndex = if (myIndex >= 0) myIndex else selfPriority
        // Example: rank 2 with claimDelayMs 200 waits 400 ms; rank 0 claims at once.
        val delayMs = effectiveIndex * claimDelayMs
        scheduleClaim(term = maxTerm, delayMs = delayMs)
    }

    private fun epochAtMaxTerm(
        peers: Map<String, PeerSnapshot>,
        maxTerm: Long,
    ): String? {
        // Term 0 carries no epoch.
        if (maxTerm == 0L) return null
        // Picks the lowest-deviceSessionId peer at the max term that has an epoch; null if none
        // has one.
        return peers.values
            .filter { it.term == maxTerm && it.epochId != null }
            .minByOrNull { it.deviceSessionId }
            ?.epochId
            ?: peers.values.filter { it.term == maxTerm }.minByOrNull { it.deviceSessionId }?.epochId
    }

    private fun scheduleClaim(
        term: Long,
        delayMs: Long,
    ) {
        // If we already have a matching Claiming for this term, leave the in-flight job alone.
        val existing = _state.value
        // Repeated updates at the same term keep the running timer, so the claim delay is not
        // pushed back.
        if (existing is ElectionState.Claiming && existing.targetTerm == term + 1L) return

        // A fresh epoch for each scheduled claim; it becomes the Active epoch if the claim wins.
        val epochId = newUuidV7()
        // The older timer is cancelled before the new Claiming state is published.
        cancelClaim(reason = "rescheduling for term ${term + 1L}")
        val targetTerm = term + 1L
        _state.value = ElectionState.Claiming(
            targetTerm = targetTerm,
            claimAtMs = nowMs() + delayMs,
            epochId = epochId,
        )

        claimJob = scope.launch {
            try {
                // A zero delay claims without suspending.
                if (delayMs > 0) delay(delayMs)
            } catch (_: CancellationException) {
                // Cancelled while waiting: exit without touching state; whoever cancelled has
                // already set it.
                return@launch
            }
            // If the state has moved on (Passive, or Claiming for another term), the claim is
            // dropped.
            val current = _state.value
            // Compare-and-set, so a Passive set by a concurrent peer update is never overwritten.
            if (current is ElectionState.Claiming && current.targetTerm == targetTerm &&
                _state.compareAndSet(current, ElectionState.Active(term = targetTerm, epochId = epochId))
            ) {
                log.info("ElectionProtocol[$selfDeviceSessionId] claiming term $targetTerm (epoch=$epochId)")
            }
        }
    }

    private fun cancelClaim(reason: String) {
        val job = claimJob ?: return
        if (job.isActive) {
            log.debug("ElectionProtocol[$selfDeviceSessionId] cancelling claim: $reason")
            job.cancel()
        }
        claimJob = null
    }

    /** Stop this protocol's scheduling loop. */
    public fun stop() {
        cancelClaim("stop()")
        // This also cancels a caller-supplied scope; launches in a cancelled scope never run, so
        // no further claims fire.
        scope.cancel()
    }

}

/**
 * Claiming reports the term it claims from: targetTerm 5 gives 4, and never less than 0.
 */
public fun ElectionState.asTerm(): Long =
    when (this) {
        is ElectionState.Passive -> currentTerm
        is ElectionState.Claiming -> (targetTerm - 1).coerceAtLeast(0L)
        is ElectionState.Active -> term
    }
