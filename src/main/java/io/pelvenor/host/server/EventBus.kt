package io.pelvenor.host.server

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.slf4j.LoggerFactory

/**
 * Per-queue shared flow of [QueueEventPayload] envelopes. Single-host
 * in-process only.
 *
 * Topology — one `MutableSharedFlow` per `queueId` keeps cross-queue
 * contention zero and lets slow subscribers on one queue's stream
 * back-pressure independently of others.
 *
 * Memory hygiene — every created channel stays in [channels] until
 * it is evicted once the cap is reached. Eviction prefers a channel
 * with zero active subscribers, falling back to the oldest channel
 * if every slot has subscribers.
 */
class EventBus(
    private val maxQueues: Int = DEFAULT_MAX_QUEUES,
) {
    private val log = LoggerFactory.getLogger(EventBus::class.java)

    // Insertion-ordered, so the first entry is the oldest channel.
    private val channels = LinkedHashMap<String, MutableSharedFlow<QueueEventEnvelope>>()
    private val lock = Any()

    init {
        require(maxQueues >= 1) { "EventBus.maxQueues must be at least 1, got $maxQueues" }
    }

    private fun channelFor(queueId: String): MutableSharedFlow<QueueEventEnvelope> {
        synchronized(lock) {
            // Lookup and insert share one lock, so concurrent callers get the same flow for a
            // queueId.
            channels[queueId]?.let { return it }

            // New channel. Evict if at cap.
            if (channels.size >= maxQueues) {
                evictOne()
            }

            // No replay, so late subscribers miss earlier events; tryEmit fails once the slowest
            // subscriber lags 64 events.
            val flow = MutableSharedFlow<QueueEventEnvelope>(
                replay = 0,
                extraBufferCapacity = 64,
            )
            channels[queueId] = flow
            return flow
        }
    }

    private fun evictOne() {
        // Prefer a channel with zero active subscribers. If every slot
        // is occupied by an active subscriber, fall back to whichever
        // queue was created first (LinkedHashMap insertion order).
        val withoutSubscribers = channels.entries
            .firstOrNull { it.value.subscriptionCount.value == 0 }
        // Never empty here: maxQueues is at least 1 and eviction runs only at the cap, so first()
        // cannot throw.
        val victim = withoutSubscribers ?: channels.entries.first()
        // Collectors of the removed flow stay attached to it; the next call for this queueId makes
        // a fresh flow they never see.
        channels.remove(victim.key)
        log.warn(
            "EventBus evicted channel queueId={} (cap={}, hadSubscribers={})",
            victim.key,
            maxQueues,
            withoutSubscribers == null,
        )
    }

    /**
     * Subscribing creates the channel too, so it can evict another queue.
     */
    fun subscribe(queueId: String): Flow<QueueEventEnvelope> = channelFor(queueId).asSharedFlow()

    fun emit(queueId: String, payload: QueueEventPayload) {
        val envelope = QueueEventEnvelope(
            payload = payload,
        )
        // Runs outside the lock; with no subscribers the event is accepted and discarded.
        val accepted = channelFor(queueId).tryEmit(envelope)
        // `accepted=false` means a subscriber's buffer is full; log it so
        // dropped frames are visible.
        if (!accepted) {
            log.warn(
                "EventBus dropped event for queueId={} payload={} — subscriber buffer full",
                queueId,
                payload::class.simpleName,
            )
        }
    }

    /** Number of channels currently held. */
    internal fun channelCount(): Int = synchronized(lock) { channels.size }

    /** True if [queueId] currently maps to a channel. */
    internal fun hasChannel(queueId: String): Boolean = synchronized(lock) { channels.containsKey(queueId) }

    companion object {
        const val DEFAULT_MAX_QUEUES: Int = 1000
    }
}
