package io.pelvenor.host.replay

import io.pelvenor.host.OfflineCapabilities
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.SelectUnappliedBatch
import io.pelvenor.host.db.nowIso
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Drains the host's replay_log: reads unapplied rows in batches, uploads each one through
 * [ReplayUploader], marks applied rows applied, marks rejected rows rejected, and stops
 * on a transient failure.
 *
 * [drainWithRetry] wraps [drain] with a retry loop over fixed delays: a [DrainResult.stoppedReason]
 * + `remaining > 0` triggers `delay(backoff[attempt])` + retry, until either no transient
 * stop is reported, no rows remain, or the delays in `backoffMs` are used up.
 */
class ReplayDrainLoop(
    private val db: HostDatabase,
    private val uploader: ReplayUploader,
    private val deviceSessionId: String,
    private val termProvider: () -> Long = { 0L },
    private val batchSize: Long = 50L,
    private val nowProvider: () -> String = { nowIso() },
) {

    data class DrainResult(
        val applied: Int,
        val rejected: Int,
        /** Set when the loop stopped early because of a transient failure. */
        val stoppedReason: String?,
        val remaining: Long,
    )

    /**
     * Drain batches until the queue is empty or an upload reports a transient failure.
     */
    suspend fun drain(): DrainResult {
        var applied = 0
        var rejected = 0
        var transientStop: String? = null
        while (true) {
            if (transientStop != null) break
            val batch = db.replayLogQueriesQueries
                .selectUnappliedBatch(batchSize)
                .executeAsList()
            if (batch.isEmpty()) break

            for (row in batch) {
                val outcome = uploadOne(row)
                when (outcome) {
                    is UploadOutcome.Applied -> {
                        db.replayLogQueriesQueries.markApplied(nowProvider(), row.idempotencyKey)
                        applied++
                    }
                    is UploadOutcome.Rejected -> {
                        db.replayLogQueriesQueries.markRejected(
                            nowProvider(),
                            outcome.reason,
                            row.idempotencyKey,
                        )
                        rejected++
                    }
                    is UploadOutcome.Transient -> {
                        transientStop = outcome.reason
                        log.info("Replay drain paused: ${outcome.reason}")
                        break
                    }
                }
            }
        }
        val remaining = db.replayLogQueriesQueries.countUnapplied().executeAsOne()
        return DrainResult(
            applied = applied,
            rejected = rejected,
            stoppedReason = transientStop,
            remaining = remaining,
        )
    }

    /**
     * Same as [drain], but when it paused on a transient failure (and rows remain) it
     * re-attempts after each delay in [backoffMs] in turn. Empty [backoffMs] degenerates
     * to `drain()`.
     */
    suspend fun drainWithRetry(backoffMs: LongArray): DrainResult {
        require(backoffMs.all { it >= 0 }) { "backoffMs must not contain negative delays" }
        var result = drain()
        var attempt = 0
        while (result.stoppedReason != null && result.remaining > 0 && attempt < backoffMs.size) {
            val backoff = backoffMs[attempt]
            attempt++
            log.info("Replay drain stopped (${result.stoppedReason}) with ${result.remaining} unapplied; retry $attempt/${backoffMs.size} in ${backoff}ms")
            delay(backoff)
            result = drain()
        }
        return result
    }

    private suspend fun uploadOne(row: SelectUnappliedBatch): UploadOutcome {
        val inputElement = parseInput(row.inputJson)
        val envelope = ReplayEnvelope(
            row.idempotencyKey,
            row.hostDeviceSid,
            row.term,
            row.procedure,
            inputElement,
            row.originatedAt,
            maxOf(termProvider(), row.term),
            row.epochId,
            OfflineCapabilities.HOST_DRAIN_CAPABILITIES,
        )
        return uploader.upload(envelope)
    }

    private fun parseInput(raw: String): JsonElement {
        return try {
            BRIDGE_JSON.parseToJsonElement(raw)
        } catch (e: Exception) {
            // Best-effort recovery: return an empty object so the server still receives valid JSON.
            BRIDGE_JSON.parseToJsonElement("{}").also {
                log.warn("Malformed inputJson for ${raw.take(60)}…: ${e.message}")
            }
        }
    }

    sealed class UploadOutcome {
        object Applied : UploadOutcome()
        data class Rejected(val reason: String) : UploadOutcome()
        data class Transient(val reason: String) : UploadOutcome()
    }

    companion object {
        internal val BRIDGE_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }

    init {
        // Catch the obvious mistakes early: a batchSize outside 1..1000 is a caller error
        // rather than something to silently clamp.
        require(deviceSessionId.isNotBlank()) { "deviceSessionId must not be blank" }
        require(batchSize in 1..1000) { "batchSize out of range: $batchSize" }
    }

    private val log: Logger = LoggerFactory.getLogger(ReplayDrainLoop::class.java)
}
