package io.pelvenor.host.replay

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.server.mutationQueueId
import kotlin.random.Random

/**
 * Appends rows to the host's local replay log.
 *
 * Each entry carries enough information to re-execute the mutation
 * (procedure name + raw input JSON) and to identify *who* originated it
 * (`deviceSessionId`) and *when* (`originatedAt`). Every appended entry is
 * also remembered in the reservation guard under its mutation queue.
 */
class ReplayLogger(
    private val db: HostDatabase,
    private val deviceSessionId: String,
    private val termProvider: () -> Long = { 0L },
    private val epochIdProvider: () -> String? = { null },
    private val idempotencyKeyFactory: () -> String = ::newUuidV7,
    private val nowProvider: () -> String = { nowIso() },
) {
    // An empty or blank session id fails here rather than being written into every appended row.
    init {
        require(deviceSessionId.isNotBlank()) { "deviceSessionId must not be blank" }
    }

    /**
     * Record a KDS mutation in the replay log.
     *
     * @param procedure Handler name — must be one of
     *   `{"joinQueue","cancelTicket","callTicket","completeTicket","skipTicket","callNext","completeCurrent","skipCurrent"}`.
     * @param inputJson Raw JSON string of the handler's request body.
     * @return AppendResult containing the generated idempotency key and metadata.
     */
    fun append(
        procedure: String,
        inputJson: String,
    ): AppendResult {
        // The procedure is checked before any key is made or row inserted, so an unknown name
        // leaves no trace.
        require(procedure in REPLAY_PROCEDURES) {
            "Unknown procedure '$procedure' — must be one of $REPLAY_PROCEDURES"
        }

        // Each value is read once, so the stored row and the returned AppendResult carry the same
        // key, term, epoch and time.
        val key = idempotencyKeyFactory()
        val term = termProvider()
        val epochId = epochIdProvider()
        val now = nowProvider()

        db.replayLogQueriesQueries.insertReplayEntry(
            idempotencyKey = key,
            hostDeviceSid = deviceSessionId,
            originatorHostLogTerm = term,
            procedure = procedure,
            inputJson = inputJson,
            originatedAt = now,
            epochId = epochId,
        )

        // The guard entry is written only after the insert returns, and is keyed the same as the
        // row.
        remember(key, procedure, inputJson)

        return AppendResult(
            idempotencyKey = key,
            hostDeviceSid = deviceSessionId,
            term = term,
            originatedAt = now,
            epochId = epochId,
        )
    }

    /**
     * Append an **inherited** (foreign) replay entry to the local log.
     *
     * Unlike [append], this does NOT generate a new idempotency key or use
     * this host's device session / term / timestamp. All identity fields
     * (`idempotencyKey`, `hostDeviceSid`, `originatedAt`, `epochId`) are
     * stored exactly as given by the originating host.
     *
     * @param procedure Handler name (must be one of [REPLAY_PROCEDURES]).
     * @param inputJson Raw JSON string of the handler's request body.
     * @param idempotencyKey From the originating host's entry (immutable identity).
     * @param hostDeviceSid From the originating host. **Not verified as foreign** —
     *   if the caller passes the local host's session ID, the row is silently
     *   stored under it.
     * @param term From the originating host's write-time log term (individual entry scalar).
     * @param originatedAt From the originating host's timestamp — NOT this host's clock.
     * @param epochId From the originating host's coordination epoch. Optional.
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
        // Unlike append, the key comes from the caller, so it is checked here; term, originatedAt
        // and epochId are stored unchecked.
        require(idempotencyKey.isNotBlank()) { "idempotencyKey must not be blank" }
        require(hostDeviceSid.isNotBlank()) { "hostDeviceSid must not be blank" }

        db.replayLogQueriesQueries.insertReplayEntry(
            idempotencyKey = idempotencyKey,
            hostDeviceSid = hostDeviceSid,
            originatorHostLogTerm = term,
            procedure = procedure,
            inputJson = inputJson,
            originatedAt = originatedAt,
            epochId = epochId,
        )
        remember(idempotencyKey, procedure, inputJson)
    }

    private fun remember(
        key: String,
        procedure: String,
        raw: String,
    ) {
        // When no queue can be derived, the whole guard is marked unknown instead of the entry
        // being dropped.
        val queueId = mutationQueueId(db, procedure, raw)
        if (queueId == null) {
            // No queue could be derived: mark the whole store as unknown.
            db.reservationGuardQueriesQueries.markUnknown()
        } else {
            db.reservationGuardQueriesQueries.rememberReplay(key, queueId)
        }
    }

    /**
     * Result of a successful [append] call.
     */
    data class AppendResult(
        val idempotencyKey: String,
        val hostDeviceSid: String,
        val term: Long,
        val originatedAt: String,
        val epochId: String? = null,
    )

    companion object {
        /** Procedures the host logs into the replay buffer. */
        val REPLAY_PROCEDURES: Set<String> =
            setOf(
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
    // The upper bound is exclusive, giving 0..4095, exactly 12 bits.
    val randA = random.nextInt(0, 1 shl 12)             // 12 bits
    // The mask clears the top two bits, leaving room for the variant bits set below.
    val randBHigh = random.nextLong() and 0x3FFFFFFFFFFFFFFFL // 62 bits (2 reserved for variant)

    // Only the low 48 bits of the time are kept, placed above the version and rand_a. E.g. unixMs
    // 0x0190D7E018B2 with rand_a 0xC44 gives the upper half 0190d7e0-18b2-7c44.
    val msb = ((unixMs and 0xFFFFFFFFFFFFL) shl 16) or
        0x7000L or                                   // version 7
        randA.toLong()
    // MIN_VALUE sets only the top bit; the bit below was cleared by the mask, giving the variant
    // 10.
    val lsb = Long.MIN_VALUE or randBHigh           // variant 10 + 62 random bits

    return formatUuid(msb, lsb)
}

private fun formatUuid(msb: Long, lsb: Long): String {
    // The longs are formatted as unsigned so a set top bit does not produce a minus sign. padStart
    // keeps leading zeros so each half is 16 hex digits.
    val high = msb.toULong().toString(16).padStart(16, '0').takeLast(16)
    val low = lsb.toULong().toString(16).padStart(16, '0').takeLast(16)
    // The first three groups come from msb and the last two from lsb, giving the 8-4-4-4-12 form.
    return "${high.substring(0, 8)}-" +
        "${high.substring(8, 12)}-" +
        "${high.substring(12, 16)}-" +
        "${low.substring(0, 4)}-" +
        low.substring(4, 16)
}
