package io.pelvenor.host.replication

import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles an incoming mirror event: buffered until the snapshot has been
 * applied, then applied directly against the snapshot's high-water mark.
 * The flag is read under the buffer's lock, so no event is applied directly
 * while buffered ones are still being drained.
 */
internal class PassiveReplicationLoopEventHandler(
    private val snapshotApplied: AtomicReference<Boolean?>,
    private val loop: PassiveReplicationLoop,
    private val snapshotHighWater: AtomicReference<String?>,
    private val buffer: Channel<ReplicationEvent>,
) : suspend (ReplicationEvent) -> Unit {

    override suspend fun invoke(event: ReplicationEvent) {
        synchronized(buffer) {
            // `!= true` treats null (flag never set) the same as false, so every event that
            // arrives before the snapshot is applied goes to the buffer.
            if (snapshotApplied.get() != true) {
                // trySend never suspends, which is required here because a suspending call cannot
                // be made inside a synchronized block.
                buffer.trySend(event)
                return
            }
        }
        // This runs outside the lock because the apply suspends and Kotlin forbids a suspension
        // point inside a critical section.
        loop.applyIfPostSnapshot(event, snapshotHighWater.get())
    }
}
