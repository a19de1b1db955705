package io.pelvenor.host.replication

import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles an incoming mirror event: buffered until the snapshot has been
 * applied, then applied directly against the snapshot's high-water mark.
 */
internal class PassiveReplicationLoopConnectOnceClientClosure2x1(
    private val snapshotApplied: AtomicReference<Boolean?>,
    private val loop: PassiveReplicationLoop,
    private val snapshotHighWater: AtomicReference<String?>,
    private val buffer: Channel<ReplicationEvent>,
) : suspend (ReplicationEvent) -> Unit {

    override suspend fun invoke(event: ReplicationEvent) {
        if (snapshotApplied.get() == true) {
            loop.applyIfPostSnapshot(event, snapshotHighWater.get())
        } else {
            buffer.trySend(event)
        }
    }
}
