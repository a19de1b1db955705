package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replay.KtorReplayUploader
import io.pelvenor.host.replay.ReplayDrainLoop
import io.pelvenor.host.replay.ReplayDrainLoop.UploadOutcome
import io.pelvenor.host.replay.ReplayDrainOwners
import io.pelvenor.host.replay.ReplayEnvelope
import io.pelvenor.host.replay.ReplayPruner
import io.pelvenor.host.replay.ReplayUploader
import io.pelvenor.host.replay.defaultReplayHttpClient
import io.pelvenor.host.replay.keepStaleTerm
import io.pelvenor.host.replay.persistedQuorumTerm
import io.pelvenor.host.replication.sha256Hex
import io.ktor.client.HttpClient
import kotlinx.coroutines.sync.withLock

class NativeDatabases(
    val open: (String) -> DriverFactory,
    val abandoned: (String) -> List<AbandonedDatabase>,
    val locate: (String) -> String = { it },
    val storageInventory: NativeStorageInventory? = null,
)

/**
 * One stable filename-safe token per database identity: the first 16 hex characters of its SHA-256.
 */
internal fun databaseKey(identity: String): String = sha256Hex(identity).take(16)

/**
 * The uploader [ReplayDrainLoop.drainWithRetry] should be handed.
 *
 * An authentication failure (`http 401` / `http 403`) is not passed on as a rejected envelope.
 * It is reported as `Transient` instead, and [onRefused] is called so the caller can keep the
 * source alive and retry.
 */
internal fun ReplayUploader.keepOnRefusal(onRefused: () -> Unit = {}): ReplayUploader =
    object : ReplayUploader {
        override suspend fun upload(envelope: ReplayEnvelope): UploadOutcome =
            when (val outcome = this@keepOnRefusal.upload(envelope)) {
                is UploadOutcome.Rejected ->
                    if (outcome.reason == "http 401" || outcome.reason == "http 403") {
                        onRefused()
                        UploadOutcome.Transient(outcome.reason)
                    } else {
                        outcome
                    }
                else -> outcome
            }
    }

/**
 * Drains replay from old databases and deletes a database whose replay is fully resolved, whose guard
 * has no unverified holds and whose reservation history is complete. Returns whether the cloud refused
 * authentication while draining any of them.
 */
suspend fun drainAbandoned(
    databases: NativeDatabases,
    keepIdentity: String,
    cloudOrigin: String,
    token: String,
    sessionId: String,
    userAgent: String?,
    alsoDrain: List<AbandonedDatabase> = emptyList(),
): Boolean {
    // With nothing to drain, false is returned before any client is created.
    val old = databases.abandoned(keepIdentity) + alsoDrain
    if (old.isEmpty()) return false
    var refused = false
    // The client is closed in the finally block even when a drain throws.
    val client = defaultReplayHttpClient(userAgent)
    try {
        for (database in old) {
            // The lock key, not the in-memory identity: one serialization for every path.
            val key = database.driverFactory.lockKey
            // One owner per database; the hosted check is made inside the lock.
            ReplayDrainOwners.mutex(key).withLock {
                // A database that is currently hosted is skipped.
                if (!ReplayDrainOwners.isHosted(key)) {
                    // Refusal is only noted; the remaining databases are still drained.
                    drainOne(database, client, cloudOrigin, token, sessionId) { refused = true }
                }
            }
        }
    } finally {
        client.close()
    }
    return refused
}

private suspend fun drainOne(
    database: AbandonedDatabase,
    client: HttpClient,
    cloudOrigin: String,
    token: String,
    sessionId: String,
    onRefused: () -> Unit,
) {
    // The driver is closed in the finally block even when pruning or uploading throws.
    val driver = database.driverFactory.createDriver()
    val hasStorageBirth: Boolean
    val emptied = try {
        val oldDb = HostDatabase(driver)
        hasStorageBirth = oldDb.reservationGuardQueriesQueries
            .storageBirth().executeAsOneOrNull() != null

        // Prune before anything is uploaded.
        ReplayPruner(oldDb).pruneOnce()

        // Uploading starts only when unapplied replay remains.
        if (oldDb.replayLogQueriesQueries.countUnapplied().executeAsOne() > 0L) {
            val uploader = KtorReplayUploader(client, cloudOrigin, token)
            val holds = ReplayDrainOwners.staleHolds(database.driverFactory.lockKey)
            val loop = ReplayDrainLoop(
                db = oldDb,
                uploader = uploader.keepOnRefusal(onRefused).keepStaleTerm(
                    holds,
                ) { persistedQuorumTerm(oldDb) },
                deviceSessionId = sessionId,
                termProvider = { persistedQuorumTerm(oldDb) },
                // A host waiting to open this database takes precedence over the upload.
                yieldRequested = {
                    ReplayDrainOwners.isWanted(database.driverFactory.lockKey)
                },
            )
            // Retries wait 1,000 ms, 3,000 ms and 9,000 ms.
            loop.drainWithRetry(longArrayOf(1_000L, 3_000L, 9_000L))
            // Stale holds are released only once every entry has been applied.
            if (oldDb.replayLogQueriesQueries.countUnapplied().executeAsOne() == 0L) {
                holds.clear()
            }
        }

        // Emptied means no unresolved replay, no unverified guard entries, and a complete
        // reservation history with nothing unresolved.
        oldDb.replayLogQueriesQueries.countUnresolved().executeAsOne() == 0L &&
            oldDb.reservationGuardQueriesQueries.unverifiedCount().executeAsOne() == 0L &&
            oldDb.reservationGuardQueriesQueries.history().executeAsOneOrNull()
                ?.let { it.complete == 1L && it.unresolved == 0L } == true
    } finally {
        driver.close()
    }
    // Only a database without a recorded storage birth is discarded.
    if (emptied && !hasStorageBirth) database.discard()
}
