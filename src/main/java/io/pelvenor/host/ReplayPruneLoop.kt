/*
 * Hands the host database to a ReplayPruner that runs periodically at the host's
 * replayPruneIntervalMs, as a suspend function taking a coroutine scope.
 */
package io.pelvenor.host

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.ReplayPruner
import kotlinx.coroutines.CoroutineScope

/** The host's replay prune loop. */
internal class ReplayPruneLoop(
    private val db: HostDatabase,
    private val host: PelvenorHost,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ReplayPruner(db).runPeriodically(host.replayPruneIntervalMs)
    }
}
