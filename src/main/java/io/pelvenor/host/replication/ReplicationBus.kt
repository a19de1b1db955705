package io.pelvenor.host.replication

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.slf4j.LoggerFactory

/**
 * In-process pub/sub channel for `ReplicationEvent`s.
 *
 * Backed by `MutableSharedFlow` with no replay and a bounded buffer
 * of `bufferCapacity` extra slots. When the buffer is full, `emit`
 * drops the event and logs a warning.
 */
class ReplicationBus(
    private val bufferCapacity: Int = DEFAULT_BUFFER,
) {
    private val log = LoggerFactory.getLogger(ReplicationBus::class.java)

    init {
        // This runs before the flow below is built, so a bad capacity fails construction first.
        require(bufferCapacity in 1..10_000) {
            "bufferCapacity out of range: $bufferCapacity"
        }
    }

    private val channel = MutableSharedFlow<ReplicationEvent>(
        replay = 0,
        extraBufferCapacity = bufferCapacity,
    )

    /**
     * Returns a hot Flow whose collectors receive every event
     * emitted AFTER they start collecting. There is no historical
     * replay.
     */
    fun subscribe(): Flow<ReplicationEvent> = channel.asSharedFlow()

    /**
     * Non-suspending emit. Returns `true` if the bus accepted the
     * event, `false` if the buffer was full. A `false` here logs a
     * warning.
     */
    fun emit(event: ReplicationEvent): Boolean {
        // tryEmit never suspends. With no subscribers it returns true and the event is discarded
        // unlogged; false comes only when subscribers have not yet consumed all buffered events.
        val ok = channel.tryEmit(event)
        if (!ok) {
            // The subscriber count is a snapshot and may have changed by the time this is read.
            log.warn(
                "ReplicationBus dropped event procedure={} idempotencyKey={} (subscribers={}, capacity={})",
                event.procedure,
                event.idempotencyKey,
                channel.subscriptionCount.value,
                bufferCapacity,
            )
        }
        return ok
    }

    /** Diagnostic accessor — number of active subscribers right now. */
    fun subscriberCount(): Int = channel.subscriptionCount.value

    companion object {
        const val DEFAULT_BUFFER: Int = 256
    }
}
