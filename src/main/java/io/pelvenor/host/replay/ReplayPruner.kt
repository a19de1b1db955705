package io.pelvenor.host.replay

import io.pelvenor.host.db.HostDatabase
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory

/**
 * Prunes applied `replay_log` entries older than the configured retention
 * (default 7 days) on this host.
 *
 * Within the same transaction, reservation evidence about to expire first
 * marks the reservation guard unknown, then that evidence is expired.
 * Failures in the periodic loop are logged rather than propagated.
 */
class ReplayPruner(
    private val db: HostDatabase,
    private val retentionDays: Int = RETENTION_DAYS,
    private val nowProvider: () -> Instant = { Clock.System.now() },
) {
    private val log = LoggerFactory.getLogger(ReplayPruner::class.java)

    /** Delete applied rows whose stored applied timestamp is older than `retentionDays`. */
    fun pruneOnce(): Long {
        // Read the clock once so the cutoff and the boundary come from the same instant.
        val now = nowProvider()
        val cutoff = (now - retentionDays.days).toString()
        // Second-precision text bound one second past the cutoff, passed to the
        // queries alongside the exact cutoff.
        val evidenceBoundary = (now - retentionDays.days + 1.seconds).toString()
        // The first 19 characters of the ISO-8601 text are the date, 'T' and HH:MM:SS, so the
        // fraction and the zone suffix are dropped.
        val boundary = evidenceBoundary.take(ISO_SECONDS_LENGTH)
        val queries = db.replayLogQueriesQueries

        val deleted = db.transactionWithResult {
            val guard = db.reservationGuardQueriesQueries
            // The count must run before expireEvidence, which would otherwise leave nothing to
            // count; marking unknown in the same transaction keeps the guard from outliving its
            // evidence.
            if (guard.expiringEvidenceCount(boundary, cutoff).executeAsOne() > 0) {
                guard.markUnknown()
            }
            guard.expireEvidence(boundary, cutoff)
            queries.pruneAppliedBefore(boundary, cutoff).value
        }
        if (deleted > 0) {
            log.info("Pruned $deleted replay row(s) applied before $cutoff")
        }
        return deleted
    }

    /** Prunes every `intervalMs`, logging failures instead of propagating them. */
    suspend fun runPeriodically(intervalMs: Long = PRUNE_INTERVAL_MS) {
        while (true) {
            try {
                pruneOnce()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.warn("Replay prune failed: ${e.message}", e)
            }
            delay(intervalMs)
        }
    }

    companion object {
        const val RETENTION_DAYS = 7
        const val PRUNE_INTERVAL_MS = 24L * 60 * 60 * 1000
        private const val ISO_SECONDS_LENGTH = 19
    }
}
