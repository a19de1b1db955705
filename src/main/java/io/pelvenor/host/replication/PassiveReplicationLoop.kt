package io.pelvenor.host.replication

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.election.ElectionState
import io.pelvenor.host.mdns.MdnsPeer
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.Job
import org.slf4j.LoggerFactory
import org.slf4j.Logger

/**
 * The passive-side replication subscriber.
 *
 * Watches the election state and the peer registry; the resolved ACTIVE target is followed over
 * a WebSocket connection to its `/replication` endpoint, and events are pumped through the
 * [applier]. When a connection ends, the loop reconnects after [reconnectDelayMs].
 *
 * Lifecycle:
 *   - [start] launches one supervising coroutine. Idempotent (a second call logs and no-ops).
 *   - [stop] cancels the supervising coroutine + any in-flight connection.
 */
class PassiveReplicationLoop(
    private val db: HostDatabase,
    private val applier: ReplicationApplier,
    private val httpClient: HttpClient,
    private val electionState: StateFlow<ElectionState>,
    private val peers: StateFlow<Map<String, MdnsPeer>>,
    private val selfDeviceSessionId: String,
    internal val bearerToken: String? = null,
    /** Delay before reconnecting after a connection ends. */
    private val reconnectDelayMs: Long = DEFAULT_RECONNECT_DELAY_MS,
    /** Snapshot-fetch timeout (ms). After this, fall back to live-event-only replication. */
    private val snapshotTimeoutMs: Long = DEFAULT_SNAPSHOT_TIMEOUT_MS,
    /**
     * Passed to [applySnapshotThenResolveHighWater] during a snapshot apply to receive the
     * gossiped host-eligible hashes.
     */
    private val onHostEligibleHashesGossiped: ((List<String>) -> Unit)? = null,
    /**
     * Reports replication health: `null` after a successful snapshot apply, an error message when
     * applying fails.
     */
    private val onReplicationHealth: ((String?) -> Unit)? = null,
) {
    internal val log = LoggerFactory.getLogger(PassiveReplicationLoop::class.java)

    private var supervisorJob: Job? = null
    internal var connectionJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start while running is ignored. stop clears the job, so start can launch again
        // afterwards.
        if (supervisorJob != null) {
            log.warn("PassiveReplicationLoop.start() called twice; ignoring")
            return
        }
        // The collector is handed the outer scope rather than this coroutine, so stop cancels the
        // connection job separately.
        supervisorJob = scope.launch {
            // Resolve the ACTIVE target from state + peers; `distinctUntilChanged` keeps unrelated
            // state churn from re-triggering the collector.
            electionState
                .combine(peers, PassiveReplicationLoopTargetResolver(this@PassiveReplicationLoop))
                .distinctUntilChanged()
                .collect(PassiveReplicationLoopTargetCollector(this@PassiveReplicationLoop, scope))
        }
    }

    fun stop() {
        // Cancelled on its own before the supervisor, since it is not relied on to end with the
        // supervisor's cancellation.
        connectionJob?.cancel()
        connectionJob = null
        supervisorJob?.cancel()
        supervisorJob = null
    }

    /** Resolved ACTIVE target the loop follows. */
    data class Target(
        val deviceSessionId: String,
        val host: String,
        val port: Int,
        val term: Long,
    )

    internal fun resolveTarget(state: ElectionState, peerMap: Map<String, MdnsPeer>): Target? =
        resolveActiveTarget(state, peerMap, selfDeviceSessionId)

    /** Reconnects to [target] until cancelled, pausing [reconnectDelayMs] between attempts. */
    internal suspend fun runConnection(target: Target) {
        /**
         * The loop ends only through cancellation. Every failure, including a failed snapshot
         * apply, waits reconnectDelayMs (2s by default) and then reconnects.
         */
        while (currentCoroutineContext().isActive) {
            try {
                connectOnce(target)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.info(
                    "replication: connection to ${target.deviceSessionId} ended ({})",
                    e.message,
                )
            }
            delay(reconnectDelayMs)
        }
    }

    /** One snapshot + stream session for [target]. Returns when the WebSocket job completes. */
    internal suspend fun connectOnce(target: Target) {
        coroutineScope {
            // Buffer events that arrive before the snapshot is applied; once it is applied,
            // buffered events at or below the snapshot's high-water are dropped.
            val snapshotHighWater = AtomicReference<String?>()
            // false means events go into the buffer; the flip to true, made under the buffer's
            // lock, ends buffering.
            val snapshotApplied = AtomicReference<Boolean?>(false)
            // Unlimited capacity means sending never suspends or drops events, however long the
            // snapshot fetch takes.
            val buffer = Channel<ReplicationEvent>(Channel.UNLIMITED)

            val client = ReplicationClient(
                httpClient,
                PassiveReplicationLoopEventHandler(
                    snapshotApplied,
                    this@PassiveReplicationLoop,
                    snapshotHighWater,
                    buffer,
                ),
            )

            // Both URLs use plain ws and http on the peer's announced host and port.
            val wsUrl = "ws://${target.host}:${target.port}/replication"
            val snapUrl = "http://${target.host}:${target.port}/replication/snapshot"

            // Start the WebSocket first so events arriving during the snapshot download are
            // buffered.
            val wsJob = launch(
                block = PassiveReplicationLoopSocketJob(
                    buffer,
                    client,
                    wsUrl,
                    this@PassiveReplicationLoop,
                ),
            )

            // Fetch the snapshot under a timeout; on timeout continue with live events only.
            val snapshot = withTimeoutOrNull(
                snapshotTimeoutMs,
                PassiveReplicationLoopSnapshotFetch(client, snapUrl, this@PassiveReplicationLoop),
            )

            // Apply the snapshot BEFORE draining the buffered WS frames so the projection settles
            // to the snapshot's high-water first.
            snapshotHighWater.set(applySnapshotIfPresent(target, snapshot))

            // Drain anything that arrived during the snapshot download. Apply events that are
            // strictly NEWER than the snapshot's high-water; drop events at or older — the snapshot
            // already accounts for them, and re-applying would clobber newer state. The drain and
            // the flip happen under the buffer's lock, so later events wait and are applied after it.
            synchronized(buffer) {
                // The drain and the flip share one lock with the event handler, so no event lands
                // in the buffer unseen between them.
                for (ev in drainBuffer(buffer)) {
                    applyIfPostSnapshot(ev, snapshotHighWater.get())
                }
                snapshotApplied.set(true)
            }
            // Nothing reaches the buffer after the flip; this ends when the WebSocket job closes it.
            for (ev in buffer) {
                // Each event is checked against the high-water, since the snapshot may have been
                // absent (null) or applied.
                applyIfPostSnapshot(ev, snapshotHighWater.get())
            }
            // Waits for the socket job, so connectOnce returns only when the stream has ended.
            wsJob.join()
        }
    }

    /**
     * Applies [snapshot] if present and returns its high-water. Failures are reported via
     * [onReplicationHealth] and rethrown so [runConnection] reconnects.
     */
    private fun applySnapshotIfPresent(target: Target, snapshot: ReplicationSnapshot?): String? {
        // With no snapshot the high-water is null, and every later event is applied.
        if (snapshot == null) {
            log.info("replication: snapshot unavailable; will rely on live events")
            return null
        }
        return try {
            val s = applySnapshotThenResolveHighWater(
                snapshot,
                { SnapshotApplier.apply(db, it) },
                { hashes ->
                    onHostEligibleHashesGossiped?.invoke(hashes)
                },
                log,
            )
            // Success — clear any prior snapshot-apply error.
            onReplicationHealth?.invoke(null)
            s
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            onReplicationHealth?.invoke(
                "Failed to apply replication snapshot from " +
                    "${target.deviceSessionId}: ${e.message ?: e::class.simpleName}",
            )
            // Rethrowing ends the coroutineScope, which cancels the socket job before
            // runConnection retries.
            throw e
        }
    }

    private fun drainBuffer(buffer: Channel<ReplicationEvent>): List<ReplicationEvent> {
        val out = mutableListOf<ReplicationEvent>()
        while (true) {
            // tryReceive fails both when the channel is empty and when it is closed, so either
            // case stops the drain.
            val r = buffer.tryReceive()
            val ev = r.getOrNull() ?: break
            out += ev
        }
        return out
    }

    internal fun applyIfPostSnapshot(event: ReplicationEvent, highWater: String?) {
        // The comparison is on key strings. For keys from newUuidV7 this follows millisecond
        // order, because the fixed-width hex timestamp comes first.
        if (highWater != null && event.idempotencyKey <= highWater) {
            log.debug("replication: dropping pre-snapshot event {}", event.idempotencyKey)
            return
        }
        // Applier failures are reported, not thrown, so one bad event does not end the connection.
        applyEventAndReportHealth(event, applier::apply, onReplicationHealth, log)
    }

    companion object {
        const val DEFAULT_RECONNECT_DELAY_MS: Long = 2_000L
        const val DEFAULT_SNAPSHOT_TIMEOUT_MS: Long = 5_000L
    }
}

internal fun applySnapshotThenResolveHighWater(
    snapshot: ReplicationSnapshot,
    apply: (ReplicationSnapshot) -> Unit,
    seedGossip: (List<String>) -> Unit,
    log: Logger,
): String? {
    // If apply throws, gossip is skipped and no high-water is returned; the exception reaches the
    // caller.
    apply(snapshot)
    val hashes = snapshot.hostEligibleHashes
    if (hashes.isNotEmpty()) {
        // A failing gossip sink is logged and swallowed, so the snapshot still counts as applied.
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
    // An empty peer map also lands here, because maxOfOrNull gives null, which falls back to 0.
    if (maxTerm <= 0L) return null

    // Among peers sharing the top term, the smallest device session id wins, so all passives pick
    // the same source.
    val active = peerMap.values
        .filter { it.term == maxTerm }
        .minByOrNull { it.deviceSessionId }
        ?: return null

    // Guard so a node never tries to replicate from itself.
    if (active.deviceSessionId == selfDeviceSessionId) return null
    // When self wins the tie-break, null is returned rather than the next candidate.
    return PassiveReplicationLoop.Target(active.deviceSessionId, active.host, active.port, active.term)
}
