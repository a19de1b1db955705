package io.pelvenor.host.replication

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.procedures.CallNextInput
import io.pelvenor.host.procedures.CallTicketInput
import io.pelvenor.host.procedures.CancelTicketInput
import io.pelvenor.host.procedures.CompleteCurrentInput
import io.pelvenor.host.procedures.CompleteTicketInput
import io.pelvenor.host.procedures.JoinQueueInput
import io.pelvenor.host.procedures.SkipCurrentInput
import io.pelvenor.host.procedures.SkipTicketInput
import io.pelvenor.host.procedures.callNext
import io.pelvenor.host.procedures.callTicket
import io.pelvenor.host.procedures.completeTicket
import io.pelvenor.host.procedures.skipTicket
import io.pelvenor.host.replay.ReplayLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * Applies a `ReplicationEvent` to the local DB:
 *
 *  1. Open a single SQLDelight transaction.
 *  2. Mirror the state transition by re-running the canonical procedure
 *     on the local DB. For `joinQueue`, we issue a direct
 *     `insertTicket` against the JSON-provided ticket assignment so
 *     the mirror copy has the same number/hash as the backup.
 *  3. Append the inherited replay row (lifted from the event) via
 *     `ReplayLogger.appendInherited`.
 */
class ReplicationApplier(
    private val db: HostDatabase,
    private val replayLogger: ReplayLogger,
    private val nowProvider: () -> String = { nowIso() },
) {
    private val log = LoggerFactory.getLogger(ReplicationApplier::class.java)
    // Unknown keys are ignored so that inputJson carrying extra fields still decodes into the
    // narrower input classes.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Apply one event inside a single transaction. An unknown
     * procedure name is logged and skipped entirely: no domain
     * write and no inherited replay row.
     */
    fun apply(event: ReplicationEvent) {
        // Both phases share one transaction. If decoding an input throws, neither the domain write
        // nor the replay row is committed.
        db.transaction {
            // Phase 1: mirror the domain write.
            when (event.procedure) {
                "joinQueue" -> mirrorJoinQueue(event)
                "callTicket" -> mirrorCallTicket(event)
                "completeTicket" -> mirrorCompleteTicket(event)
                "skipTicket" -> mirrorSkipTicket(event)
                "callNext" -> mirrorCallNext(event)
                "completeCurrent" -> mirrorCompleteCurrent(event)
                "skipCurrent" -> mirrorSkipCurrent(event)
                "cancelTicket" -> mirrorCancelTicket(event)
                else -> {
                    log.warn("replication: unknown procedure '${event.procedure}', skipping")
                    // This leaves only the transaction lambda, so Phase 2 is skipped while the
                    // (empty) transaction still commits.
                    return@transaction
                }
            }

            // Phase 2: append the inherited replay row.
            replayLogger.appendInherited(
                procedure = event.procedure,
                inputJson = event.inputJson,
                idempotencyKey = event.idempotencyKey,
                hostDeviceSid = event.hostDeviceSid,
                term = event.term,
                originatedAt = event.originatedAt,
                epochId = event.epochId,
            )
        }
    }

    /**
     * Mirror `joinQueue` by re-using the backup-assigned ticket
     * number + hash from the event. The hash is not re-derived
     * locally. The ticket's join and update timestamps use the
     * event's `originatedAt` so the mirror's timestamps line up
     * with the backup's.
     */
    private fun mirrorJoinQueue(event: ReplicationEvent) {
        val joined = event.joinedTicket
        if (joined == null) {
            // Defensive: a joinQueue event without a joinedTicket is
            // a schema violation. Log and skip the row write; the
            // outer apply() still appends the inherited replay row.
            log.warn(
                "replication: joinQueue event {} missing joinedTicket payload, skipping data write",
                event.idempotencyKey,
            )
            return
        }

        val input = json.decodeFromString(JoinQueueInput.serializer(), event.inputJson)
        // `now` stamps only the queue counter's updatedAt. The ticket itself uses the event's
        // originatedAt.
        val now = nowProvider()

        // Bump the queue's ticket counter before inserting the mirrored ticket.
        db.queueQueriesQueries.incrementTicketNumber(updatedAt = now, id = input.queueId)

        // The counter bump does not supply the number. The event's number and hash are inserted
        // exactly as given.
        db.ticketQueriesQueries.insertTicket(
            id = joined.ticketId,
            queueId = input.queueId,
            number = joined.number.toLong(),
            hash = joined.hash,
            createdAt = event.originatedAt,
            updatedAt = event.originatedAt,
        )
    }

    // This is a direct row transition with no Result to inspect, so a no-op is detected through
    // the change count instead.
    private fun mirrorCancelTicket(event: ReplicationEvent) {
        val input = json.decodeFromString(CancelTicketInput.serializer(), event.inputJson)
        // Stamp the transition with the event's originatedAt rather
        // than the local clock.
        db.ticketQueriesQueries.transitionCanceledByHash(
            updatedAt = event.originatedAt,
            hash = input.hash,
        )
        // This must run right after the transition, so that the counted changes are those of the
        // cancel update.
        callTicketRanOrLogged("cancelTicket", event)
    }

    private fun mirrorCallTicket(event: ReplicationEvent) {
        val input = json.decodeFromString(CallTicketInput.serializer(), event.inputJson)
        // The event's hostDeviceSid is passed in, so the call is attributed to the originating
        // host rather than a local session.
        callTicket(
            db = db,
            input = input,
            hostDeviceSid = event.hostDeviceSid,
        ).onFailure { e ->
            // A domain validation failure on the mirror side — the
            // event doesn't hold up against the mirror's state.
            // Logged at debug, not warn.
            log.debug("replication: callTicket mirror returned {}", e.message)
        }
    }

    private fun mirrorCompleteTicket(event: ReplicationEvent) {
        val input = json.decodeFromString(CompleteTicketInput.serializer(), event.inputJson)
        // A failed Result is only logged and nothing is thrown. The transaction therefore
        // continues, and Phase 2 still appends the replay row.
        completeTicket(db = db, input = input).onFailure { e ->
            log.debug("replication: completeTicket mirror returned {}", e.message)
        }
    }

    private fun mirrorSkipTicket(event: ReplicationEvent) {
        val input = json.decodeFromString(SkipTicketInput.serializer(), event.inputJson)
        // Use the core `skipTicket(db, input)` application operation
        // rather than a raw repository call.
        skipTicket(db = db, input = input).onFailure { e ->
            log.debug("replication: skipTicket mirror returned {}", e.message)
        }
    }

    private fun mirrorCallNext(event: ReplicationEvent) {
        val input = json.decodeFromString(CallNextInput.serializer(), event.inputJson)
        callNext(
            db = db,
            input = input,
            hostDeviceSid = event.hostDeviceSid,
        ).onFailure { e ->
            // Mirror-side failures are logged at debug, not warn.
            log.debug("replication: callNext mirror returned {}", e.message)
        }
    }

    private fun mirrorCompleteCurrent(event: ReplicationEvent) {
        val input = json.decodeFromString(CompleteCurrentInput.serializer(), event.inputJson)
        // The fully qualified name is used because completeCurrent is not imported above.
        io.pelvenor.host.procedures.completeCurrent(db = db, input = input)
            .onFailure { e ->
                log.debug("replication: completeCurrent mirror returned {}", e.message)
            }
    }

    private fun mirrorSkipCurrent(event: ReplicationEvent) {
        val input = json.decodeFromString(SkipCurrentInput.serializer(), event.inputJson)
        io.pelvenor.host.procedures.skipCurrent(db = db, input = input)
            .onFailure { e ->
                log.debug("replication: skipCurrent mirror returned {}", e.message)
            }
    }

    /**
     * Checks whether the preceding write touched any rows. If
     * nothing changed, a single debug line is logged so the case is
     * still observable from the local logs.
     */
    private fun callTicketRanOrLogged(
        procedureName: String,
        event: ReplicationEvent,
    ) {
        // Only zero is logged. Any positive count passes silently.
        val rows = db.ticketQueriesQueries.countChanges().executeAsOne()
        if (rows == 0L) {
            // Extract the ticket hash for log context if we can; if
            // parsing fails, the hash is logged as null.
            val hash = runCatching {
                // jsonObject throws on a non-object input, and runCatching turns that into null. A
                // missing or non-primitive "hash" is also null.
                json.parseToJsonElement(event.inputJson).jsonObject["hash"]
                    ?.jsonPrimitive?.content
            }.getOrNull()
            log.debug(
                "replication: $procedureName mirror produced 0 row changes (hash={}, key={})",
                hash,
                event.idempotencyKey,
            )
        }
    }
}
