package io.pelvenor.host

import io.pelvenor.host.devicesync.GatedQueueSync

// Source consulted by the guard refresh.
interface GuardSource {
    val hasQuorum: Boolean

    /**
     * A Failed result makes GuardRefresh.refresh throw IllegalStateException.
     */
    suspend fun syncGatedQueues(): GatedQueueSync.SyncResult
}
