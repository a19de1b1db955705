package io.pelvenor.host.devicesync

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso

/**
 * [DeviceSessionSync]: mirrors the location's device sessions into the host DB, replacing the
 * whole set inside one transaction.
 */
object DeviceSessionSync {

    sealed class SyncResult {
        /** Mirror written. [count] = sessions persisted. */
        data class Synced(val count: Int) : SyncResult()
        data class Failed(val reason: String) : SyncResult()
    }

    suspend fun sync(db: HostDatabase, fetcher: DeviceSessionFetcher): SyncResult {
        // A failed fetch leaves the existing mirror untouched; an empty list clears it.
        val sessions = fetcher.fetch() ?: return SyncResult.Failed("fetch returned null")
        // Every row gets the same timestamp, taken once before the transaction.
        val now = nowIso()
        db.deviceSessionQueriesQueries.transaction {
            db.deviceSessionQueriesQueries.deleteAll()
            // Example: three sessions, two sharing a tokenHash, write two rows (the first of each
            // hash) and report Synced(2).
            sessions.distinctBy { it.tokenHash }.forEach { session ->
                db.deviceSessionQueriesQueries.insertDeviceSession(session.id, session.deviceType, session.tokenHash, now, now)
            }
        }
        return SyncResult.Synced(sessions.distinctBy { it.tokenHash }.size)
    }
}
