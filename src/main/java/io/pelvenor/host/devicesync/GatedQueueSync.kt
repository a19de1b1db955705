package io.pelvenor.host.devicesync

import io.pelvenor.host.db.HostDatabase

/**
 * [GatedQueueSync]: mirrors the service's gated queue into the host DB.
 *
 * Each row is a urlid only. The set is REPLACED wholesale inside one
 * transaction (delete-all + inserts) so readers never see a half-written mirror.
 */
object GatedQueueSync {

    sealed class SyncResult {
        /** Mirror written. [count] = distinct gated urlids persisted. */
        data class Synced(val count: Int) : SyncResult()
        data class Failed(val reason: String) : SyncResult()
    }

    suspend fun sync(db: HostDatabase, fetcher: GatedQueueFetcher): SyncResult {
        // A null fetch keeps the previous mirror; an empty list clears it.
        val urlids = fetcher.fetch() ?: return SyncResult.Failed("fetch returned null")
        db.gatedQueueQueriesQueries.transaction {
            db.gatedQueueQueriesQueries.deleteAll()
            urlids.forEach { urlid ->
                db.gatedQueueQueriesQueries.insertGated(queueId = urlid)
            }
        }
        // Counts distinct ids: ["a","a","b"] reports 2, although all three are passed to
        // insertGated.
        return SyncResult.Synced(urlids.toSet().size)
    }
}
