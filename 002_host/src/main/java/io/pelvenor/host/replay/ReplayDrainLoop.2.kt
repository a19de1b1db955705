package io.pelvenor.host.replay

import io.pelvenor.host.db.HostDatabase
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

internal val REPLAY_MAX_EVENT_AGE = 29.days
internal const val STALE_TERM_REASON = "stale term"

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
                    val age = Clock.System.now() - Instant.parse(envelope.originatedAt)
                    age > REPLAY_MAX_EVENT_AGE
                }.getOrDefault(false)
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
            holds[envelope.idempotencyKey] = currentTerm
            return ReplayDrainLoop.UploadOutcome.Held
        }
    }
