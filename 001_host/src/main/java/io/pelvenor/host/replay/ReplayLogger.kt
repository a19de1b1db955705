package io.pelvenor.host.replay

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import kotlin.random.Random

/**
 * Writer of the replay log. Appends one row per staff action:
 *
 * - Allocates a UUID v7 (client-generated, time-ordered) as `idempotency_key`.
 * - Stamps the row with the host's `host_device_sid` and a fresh `originated_at`
 *   ISO timestamp.
 * - Stamps the term supplied by [termProvider].
 * - Stamps the `epoch_id` supplied by [epochIdProvider], NULL by default.
 */
class ReplayLogger(
    private val db: HostDatabase,
    /** This host's long-lived `host_device_sid`. */
    private val deviceSessionId: String,
    /** Supplies the authority-lease term stamped on each row. Defaults to `{ 0 }`. */
    private val termProvider: () -> Long = { 0L },
    /** Optional `epoch_id` stamped on each row. NULL by default. */
    private val epochIdProvider: () -> String? = { null },
    /** Idempotency-key generator. Defaults to [newUuidV7]. */
    private val idempotencyKeyFactory: () -> String = ::newUuidV7,
    /** ISO-8601 wall clock used as `originated_at`. */
    private val nowProvider: () -> String = { nowIso() },
) {
    init {
        require(deviceSessionId.isNotBlank()) { "deviceSessionId must not be blank" }
    }

    /**
     * Append one replay-log row capturing a staff action.
     *
     * [procedure] must be one of [REPLAY_PROCEDURES]; unknown procedure names
     * throw [IllegalArgumentException].
     *
     * Returns the [AppendResult] carrying the idempotency-key + originated_at
     * that were written.
     */
    fun append(procedure: String, inputJson: String): AppendResult {
        require(procedure in REPLAY_PROCEDURES) {
            "Unknown procedure '$procedure' — must be one of $REPLAY_PROCEDURES"
        }
        val idempotencyKey = idempotencyKeyFactory()
        val term = termProvider()
        val epochId = epochIdProvider()
        val originatedAt = nowProvider()
        db.replayLogQueriesQueries.insertReplayEntry(
            idempotency_key = idempotencyKey,
            host_device_sid = deviceSessionId,
            term = term,
            procedure_name = procedure,
            input_json = inputJson,
            originated_at = originatedAt,
            epoch_id = epochId,
        )
        return AppendResult(
            idempotencyKey = idempotencyKey,
            hostDeviceSid = deviceSessionId,
            term = term,
            originatedAt = originatedAt,
            epochId = epochId,
        )
    }

    /**
     * Variant that appends an entry carrying the idempotency key, sid, term and
     * origination timestamp given by the caller instead of this host's own,
     * so an action inherited from another host keeps its original identity.
     */
    fun appendInherited(
        procedure: String,
        inputJson: String,
        idempotencyKey: String,
        hostDeviceSid: String,
        term: Long,
        originatedAt: String,
        epochId: String? = null,
    ) {
        require(procedure in REPLAY_PROCEDURES) {
            "Unknown procedure '$procedure' — must be one of $REPLAY_PROCEDURES"
        }
        require(idempotencyKey.isNotBlank()) { "idempotencyKey must not be blank" }
        require(hostDeviceSid.isNotBlank()) { "hostDeviceSid must not be blank" }
        db.replayLogQueriesQueries.insertReplayEntry(
            idempotency_key = idempotencyKey,
            host_device_sid = hostDeviceSid,
            term = term,
            procedure_name = procedure,
            input_json = inputJson,
            originated_at = originatedAt,
            epoch_id = epochId,
        )
    }

    data class AppendResult(
        /** Client-generated UUID v7. */
        val idempotencyKey: String,
        val hostDeviceSid: String,
        /** Term stamped at origination. */
        val term: Long,
        /** ISO-8601 wall-clock used as the `originated_at` column. */
        val originatedAt: String,
        val epochId: String? = null,
    )

    companion object {
        /**
         * Allow-list of replay-mergeable staff-action procedures.
         *
         * Anything not on this list is rejected at append time.
         */
        val REPLAY_PROCEDURES: Set<String> = setOf(
            "joinQueue",
            "cancelTicket",
            "callTicket",
            "completeTicket",
            "skipTicket",
            "callNext",
            "completeCurrent",
            "skipCurrent",
        )
    }
}

/**
 * UUID v7 — millisecond-precision time-ordered identifier with random fill.
 *
 * Layout (128 bits):
 *
 * ```
 *  bits 0..47  : unix_ms       (48-bit unix-millis timestamp)
 *  bits 48..51 : 0b0111        (version 7)
 *  bits 52..63 : rand_a        (12 bits of randomness)
 *  bits 64..65 : 0b10          (RFC 4122 variant)
 *  bits 66..127: rand_b        (62 bits of randomness)
 * ```
 *
 * Output shape: the canonical 8-4-4-4-12 hex form — e.g.
 * `0190d7e0-18b2-7c44-9c6e-7e2a1b6f4d3f`.
 */
fun newUuidV7(): String = newUuidV7(System.currentTimeMillis(), Random.Default)

/**
 * Variant with explicit clock and random source. The no-arg [newUuidV7] above
 * uses the system clock and [Random.Default].
 */
fun newUuidV7(unixMs: Long, random: Random): String {
    val randA = random.nextInt(0, 1 shl 12)             // 12 bits
    val randBHigh = random.nextLong() and 0x3FFFFFFFFFFFFFFFL // 62 bits (2 reserved for variant)

    val msb = ((unixMs and 0xFFFFFFFFFFFFL) shl 16) or
        0x7000L or                                   // version 7
        randA.toLong()
    val lsb = Long.MIN_VALUE or randBHigh           // variant 10 + 62 random bits

    return formatUuid(msb, lsb)
}

private fun formatUuid(msb: Long, lsb: Long): String {
    val high = msb.toULong().toString(16).padStart(16, '0').takeLast(16)
    val low = lsb.toULong().toString(16).padStart(16, '0').takeLast(16)
    return "${high.substring(0, 8)}-" +
        "${high.substring(8, 12)}-" +
        "${high.substring(12, 16)}-" +
        "${low.substring(0, 4)}-" +
        low.substring(4, 16)
}
