package io.pelvenor.host.replay

import io.pelvenor.host.OfflineCapabilities
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.SelectUnappliedPage
import io.pelvenor.host.db.nowIso
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.slf4j.LoggerFactory
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/**
 * Drain the local replay log to the cloud.
 *
 * Walks the unapplied queue page by page, builds a [ReplayEnvelope] per row,
 * hands it to [ReplayUploader], and marks the row either applied or rejected.
 * Held rows stay unapplied and are skipped by advancing the page offset.
 * A transient failure stops the whole pass.
 *
 * [yieldRequested] is consulted before each page, so a pending yield stops
 * the drain at the next page boundary.
 */
class ReplayDrainLoop(
    private val db: HostDatabase,
    private val uploader: ReplayUploader,
    /** Host session id; must not be blank. */
    private val deviceSessionId: String,
    /** Current term; each envelope carries the higher of this and the row's term. Defaults to 0. */
    private val termProvider: () -> Long = { 0L },
    /** Rows fetched per page, 1..1000. Defaults to 50. */
    private val batchSize: Long = 50,
    /** Clock used for the applied / rejected timestamps. */
    private val nowProvider: () -> String = { nowIso() },
    /**
     * Yield guard, checked before each page. Returning true means "stop
     * draining"; the loop returns at the next page boundary, never mid-upload.
     */
    private val yieldRequested: () -> Boolean = { false },
) {
    // Each envelope's term is the higher of termProvider and the row's own term; batchSize is the
    // page size for every query.
    private val log = LoggerFactory.getLogger(ReplayDrainLoop::class.java)

    init {
        require(deviceSessionId.isNotBlank()) { "deviceSessionId must not be blank" }
        // The range is checked at construction, so a bad page size fails before any row is read.
        require(batchSize in 1..1000) { "batchSize out of range: $batchSize" }
    }

    data class DrainResult(
        val applied: Int,
        val rejected: Int,
        /** null when fully drained; non-null when the drain stopped early (paused). */
        val stoppedReason: String?,
        /** Count of unapplied rows still in local replay_log after this pass. */
        val remaining: Long,
    )

    /** Result of uploading a single replay row. */
    sealed class UploadOutcome {
        object Applied : UploadOutcome()

        /** Permanent rejection; the row is marked rejected and the drain continues. */
        data class Rejected(val reason: String) : UploadOutcome()

        /** Temporary failure; stops the current drain pass. */
        data class Transient(val reason: String) : UploadOutcome()

        /** Not accepted yet; the row stays unapplied and is skipped for the rest of this pass. */
        object Held : UploadOutcome()
    }

    /**
     * Bounded-backoff wrapper around [drain].
     *
     * Triggers a retry on a stop reason (non-null stoppedReason AND
     * remaining > 0), unless [yieldRequested] asks to stop. On exhausted
     * retries returns the last DrainResult with stoppedReason populated so
     * the caller can surface the failure.
     *
     * Held rows alone do not set a stop reason, so they do not trigger a retry.
     *
     * @param backoffMs ms-delays before each retry; one retry per entry.
     * @return the most recent [DrainResult]; inspect `stoppedReason` for
     *   exhaustion (null = success, non-null = caller should alert / surface).
     */
    suspend fun drainWithRetry(backoffMs: LongArray): DrainResult {
        // Reject negative delays up front; `delay(N)` would silently treat
        // them as 0.
        require(backoffMs.all { it >= 0 }) { "backoffMs must not contain negative delays" }
        var lastResult = drain()
        // attempt indexes backoffMs, so an empty array gives one drain and no retry; e.g. [1000,
        // 5000] gives at most three drains.
        var attempt = 0
        while (lastResult.stoppedReason != null &&
            lastResult.remaining > 0 &&
            attempt < backoffMs.size &&
            !yieldRequested()
        ) {
            val waitMs = backoffMs[attempt]
            log.info(
                "Replay drain stopped (${lastResult.stoppedReason}) with ${lastResult.remaining} " +
                    "unapplied; retry ${attempt + 1}/${backoffMs.size} in ${waitMs}ms"
            )
            attempt++
            delay(waitMs)
            lastResult = drain()
        }
        return lastResult
    }

    /**
     * Drain pass. Returns when:
     *   - No unapplied rows are left past the held ones (stoppedReason = null)
     *   - An upload fails transiently (stoppedReason = the failure reason)
     *   - [yieldRequested] returns true (stoppedReason = "drain yielded")
     *
     * Rejections and holds do NOT halt the drain — rejected rows are marked
     * and held rows are skipped.
     */
    suspend fun drain(): DrainResult {
        // Counts cover this pass only; drainWithRetry returns the last pass's counts, not a total
        // across retries.
        var applied = 0
        var rejected = 0
        var stopReason: String? = null

        // SQL OFFSET for the next page: held rows stay unapplied, so they are
        // skipped by counting them.
        var page = 0L

        while (true) {
            // Yield guard, checked before each page.
            if (yieldRequested()) {
                stopReason = "drain yielded"
                break
            }

            // Applied and rejected rows leave the unapplied set, so the same offset reaches the
            // next rows; only held rows advance it. E.g. a page of 50 with 3 held makes the next
            // offset 3.
            val unapplied = db.replayLogQueriesQueries.selectUnappliedPage(batchSize, page).executeAsList()
            // An empty page ends the pass with no stop reason even when held rows remain.
            // remaining can then be non-zero, and drainWithRetry will not retry.
            if (unapplied.isEmpty()) break

            for (row in unapplied) {
                when (val outcome = uploadOne(row)) {
                    is UploadOutcome.Applied -> {
                        // Rows are marked by idempotency key, so the offset arithmetic above
                        // relies on the row leaving the unapplied set here.
                        db.replayLogQueriesQueries.markApplied(nowProvider(), row.idempotencyKey)
                        applied++
                    }
                    is UploadOutcome.Rejected -> {
                        db.replayLogQueriesQueries.markRejected(
                            rejectedAt = nowProvider(),
                            rejectionReason = outcome.reason,
                            idempotencyKey = row.idempotencyKey,
                        )
                        rejected++
                    }
                    is UploadOutcome.Held -> {
                        page += 1
                    }
                    is UploadOutcome.Transient -> {
                        stopReason = outcome.reason
                        log.info("Replay drain paused: ${outcome.reason}")
                        // Transient stops the whole drain.
                        break
                    }
                }
            }

            // The break inside the when only leaves the for loop; this one leaves the paging loop
            // too.
            if (stopReason != null) break
        }

        return DrainResult(
            applied = applied,
            rejected = rejected,
            stoppedReason = stopReason,
            remaining = db.replayLogQueriesQueries.countUnapplied().executeAsOne(),
        )
    }

    private suspend fun uploadOne(row: SelectUnappliedPage): UploadOutcome {
        // The effective term is the higher of the current term and the term
        // recorded with the row; the row itself is left unchanged.
        val envelope = ReplayEnvelope(
            row.idempotencyKey,
            row.hostDeviceSid,
            row.term,
            row.procedure,
            parseInput(row.inputJson),
            row.originatedAt,
            maxOf(termProvider(), row.term),
            row.epochId,
            OfflineCapabilities.HOST_DRAIN_CAPABILITIES,
        )
        return uploader.upload(envelope)
    }

    private fun parseInput(raw: String): JsonElement = try {
        BRIDGE_JSON.parseToJsonElement(raw)
    } catch (e: Exception) {
        // Malformed inputJson is replaced with an empty object so the
        // envelope is still structurally valid.
        log.warn("Malformed inputJson for ${raw.take(60)}…: ${e.message}")
        BRIDGE_JSON.parseToJsonElement("{}")
    }

    companion object {
        internal val BRIDGE_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}

/**
 * A held envelope older than this is uploaded again even when the persisted term has not changed.
 */
internal val REPLAY_MAX_EVENT_AGE = 29.days
internal const val STALE_TERM_REASON = "stale term"

/**
 * A missing quorum state row reads as term 0.
 */
fun persistedQuorumTerm(db: HostDatabase): Long = db.quorumQueriesQueries.state().executeAsOneOrNull()?.term ?: 0L

/**
 * Wraps this uploader so that a rejection with [STALE_TERM_REASON] is reported as
 * [ReplayDrainLoop.UploadOutcome.Held] and recorded in [holds] under the term returned by
 * [persistedTerm]. While the persisted term still equals the recorded one, a held envelope is
 * not uploaded again unless it is older than [REPLAY_MAX_EVENT_AGE]; once the term changes it is
 * retried through the inner uploader. Any outcome other than a stale-term rejection clears the
 * envelope's hold.
 */
fun ReplayUploader.keepStaleTerm(
    holds: MutableMap<String, Long>,
    persistedTerm: () -> Long,
): ReplayUploader =
    object : ReplayUploader {
        override suspend fun upload(envelope: ReplayEnvelope): ReplayDrainLoop.UploadOutcome {
            val currentTerm = persistedTerm()
            // An originatedAt that can't be parsed counts as not aged.
            val aged =
                runCatching {
                    // A future originatedAt gives a negative age, which also counts as not aged.
                    val age = Clock.System.now() - Instant.parse(envelope.originatedAt)
                    age > REPLAY_MAX_EVENT_AGE
                }.getOrDefault(false)
            // A hold recorded under an older term no longer matches, so the envelope is retried
            // once the term moves. An absent key yields null, which never equals a Long.
            if (!aged && holds[envelope.idempotencyKey] == currentTerm) {
                return ReplayDrainLoop.UploadOutcome.Held
            }
            val originalOutcome = this@keepStaleTerm.upload(envelope)
            if (originalOutcome !is ReplayDrainLoop.UploadOutcome.Rejected ||
                originalOutcome.reason != STALE_TERM_REASON
            ) {
                holds.remove(envelope.idempotencyKey)
                return originalOutcome
            }
            // The hold uses the term read before the upload, so a term change during the call
            // leads to a retry on the next pass.
            holds[envelope.idempotencyKey] = currentTerm
            return ReplayDrainLoop.UploadOutcome.Held
        }
    }
