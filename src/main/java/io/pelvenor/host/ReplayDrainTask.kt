package io.pelvenor.host

import java.util.concurrent.atomic.AtomicReference

internal class ReplayDrainTask(
    private val current: PelvenorHost,
    private val nextSnapshotAt: AtomicReference<Long?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        current.drainReplayLog()
        // A drained replay log makes the next snapshot due at once.
        nextSnapshotAt.set(0L)
    }
}
