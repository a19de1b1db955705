/*
 * Fetches a replication snapshot from snapUrl through client, reading the loop's bearerToken on
 * each call; a null result passes straight through.
 */
package io.pelvenor.host.replication

import kotlinx.coroutines.CoroutineScope

internal class PassiveReplicationLoopSnapshotFetch(
    private val client: ReplicationClient,
    private val snapUrl: String,
    private val loop: PassiveReplicationLoop,
) : suspend (CoroutineScope) -> ReplicationSnapshot? {

    override suspend fun invoke(scope: CoroutineScope): ReplicationSnapshot? =
        client.fetchSnapshot(snapUrl, loop.bearerToken)
}
