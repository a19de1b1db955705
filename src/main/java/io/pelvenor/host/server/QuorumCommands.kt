/*
 * Runs queue mutations through a quorum log while the cloud is unreachable, and applies committed
 * log data to the local database. execute checks write authority and input, then submits a
 * proposal whose body, prepare, runs the procedure inside a transaction that is always rolled
 * back. The result is a command holding a row delta, replay metadata and notifications. apply
 * writes a command's rows, and on a baseline also its device sessions, into the database and
 * appends its replay entry. dispatchCommitted emits notifications for applied log entries.
 * makeCheckpoint and applyCheckpoint serialize and restore the full state.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.election.QuorumRuntime
import io.pelvenor.host.election.QuorumStore
import io.pelvenor.host.procedures.CallNextInput
import io.pelvenor.host.procedures.CallTicketInput
import io.pelvenor.host.procedures.CancelTicketInput
import io.pelvenor.host.procedures.CompleteCurrentInput
import io.pelvenor.host.procedures.CompleteTicketInput
import io.pelvenor.host.procedures.JoinQueueInput
import io.pelvenor.host.procedures.SkipCurrentInput
import io.pelvenor.host.procedures.SkipTicketInput
import io.pelvenor.host.procedures.TrpcException
import io.pelvenor.host.procedures.callNext
import io.pelvenor.host.procedures.callTicket
import io.pelvenor.host.procedures.cancelTicket
import io.pelvenor.host.procedures.completeCurrent
import io.pelvenor.host.procedures.completeTicket
import io.pelvenor.host.procedures.joinQueue
import io.pelvenor.host.procedures.skipCurrent
import io.pelvenor.host.procedures.skipTicket
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replay.newUuidV7
import io.pelvenor.host.replication.ReplicationSnapshot
import io.pelvenor.host.replication.SnapshotApplier
import io.pelvenor.host.replication.buildSnapshot
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.response.respondText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

class QuorumCommands(
    private val db: HostDatabase,
    private val replay: ReplayLogger,
    private val eventBus: EventBus,
    private val hostDeviceSid: String,
    private val epochId: String,
    private val cloudReachable: () -> Boolean,
    private val store: QuorumStore,
) {
    /**
     * Starts at the store's applied index at construction, so entries applied before this object
     * existed are never dispatched.
     */
    private var dispatchedIndex = store.state().appliedIndex
    /**
     * Read from the database on every access; true only when the stored flag equals 1.
     */
    val baselineReady: Boolean
        get() = db.quorumQueriesQueries.state().executeAsOne().baselineReady == 1L

    /**
     * A baseline command replaces state with its snapshot. Otherwise the command's rows are merged
     * over the current rows by id, and delta rows win. For example, current tickets A and B with a
     * delta of B' and C give A, B' and C. Rows missing from the delta keep their current values.
     */
    fun apply(raw: String) {
        val command = hostJson.decodeFromString<QuorumCommand>(raw)
        val commandSnapshot = if (command.baseline) {
            command.snapshot
        } else {
            val current = buildSnapshot(db)
            current.copy(
                queues = (current.queues.associateBy { it.id } + command.snapshot.queues.associateBy { it.id }).values.toList(),
                tickets = (current.tickets.associateBy { it.id } + command.snapshot.tickets.associateBy { it.id }).values.toList(),
            )
        }
        SnapshotApplier.apply(db, commandSnapshot)
        if (command.baseline) {
            // Device sessions are replaced only by baseline commands; deltas built by prepare set
            // only queues and tickets.
            db.deviceSessionQueriesQueries.deleteAll()
            for (session in command.snapshot.deviceSessions) {
                db.deviceSessionQueriesQueries.insertAssignedDeviceSession(
                    session.id,
                    session.deviceType,
                    session.tokenHash,
                    session.createdAt,
                    session.updatedAt,
                    session.queueId,
                    session.expiresAt,
                )
            }
            // Set after the sessions are written; execute refuses writes until this flag is set.
            db.quorumQueriesQueries.markBaselineReady()
        }
        // prepare sets procedure, inputJson, idempotencyKey, hostDeviceSid and originatedAt
        // together and only on a change, so for its commands these requireNotNull checks hold.
        if (command.procedure != null) {
            replay.appendInherited(
                command.procedure,
                requireNotNull(command.inputJson),
                requireNotNull(command.idempotencyKey),
                requireNotNull(command.hostDeviceSid),
                command.term,
                requireNotNull(command.originatedAt),
                command.epochId,
            )
        }
    }

    /**
     * Skips entries covered by the store's checkpoint. For example, with dispatchedIndex 3,
     * checkpoint index 10 and applied index 12, only entries 11 and 12 are emitted.
     */
    fun dispatchCommitted() {
        val applied = maxOf(dispatchedIndex, store.checkpoint()?.index ?: 0L)
        dispatchedIndex = applied
        while (dispatchedIndex < store.state().appliedIndex) {
            // Throws if any entry between the dispatched and applied index is missing from the
            // store.
            val entry = requireNotNull(store.entry(dispatchedIndex + 1))
            // An empty command string carries no notifications.
            val notifications = if (entry.command.isEmpty()) {
                emptyList()
            } else {
                hostJson.decodeFromString<QuorumCommand>(entry.command).notifications
            }
            // The index advances before emitting, so an entry whose emit throws is not dispatched
            // again on the next call.
            dispatchedIndex = entry.index
            for (notification in notifications) {
                eventBus.emit(notification.queueId, notification.payload)
            }
        }
    }

    /**
     * Drops every ticket whose status is not WAITING or CALLED; queues and the other snapshot
     * fields are unchanged.
     */
    private fun activeProjection(snapshot: ReplicationSnapshot) = snapshot.copy(
        tickets = snapshot.tickets.filter { it.status in ACTIVE_TICKETS },
    )

    /**
     * Long.MAX_VALUE as the batch limit returns all unapplied replay rows.
     */
    private fun pendingReplays(): List<PendingReplay> = db.replayLogQueriesQueries
        .selectUnappliedBatch(Long.MAX_VALUE)
        .executeAsList()
        .map {
            PendingReplay(
                it.procedure,
                it.inputJson,
                it.hostDeviceSid,
                it.term,
                it.epochId,
                it.idempotencyKey,
                it.originatedAt,
            )
        }

    /**
     * The snapshot, pending replays, baseline flag and gated queue ids are all read inside one
     * transaction.
     */
    fun makeCheckpoint(): String = db.transactionWithResult {
        hostJson.encodeToString(
            QuorumCheckpointPayload.serializer(),
            checkpointPayload(buildSnapshot(db), pendingReplays()),
        )
    }

    private fun checkpointPayload(snapshot: ReplicationSnapshot, pending: List<PendingReplay>) =
        QuorumCheckpointPayload(activeProjection(snapshot), baselineReady, pending, gatedQueueIds())

    private fun gatedQueueIds(): List<String> = db.gatedQueueQueriesQueries.selectAll().executeAsList()

    /**
     * Device sessions and gated queues are cleared and rewritten, and the baseline flag is
     * overwritten. A pending replay is appended only when its idempotency key is not already
     * logged, so applying the same checkpoint twice adds no duplicates.
     */
    fun applyCheckpoint(raw: String) {
        val checkpoint = hostJson.decodeFromString<QuorumCheckpointPayload>(raw)
        val committed = checkpoint.snapshot
        SnapshotApplier.apply(db, committed)
        db.deviceSessionQueriesQueries.deleteAll()
        for (session in committed.deviceSessions) {
            db.deviceSessionQueriesQueries.insertAssignedDeviceSession(
                session.id,
                session.deviceType,
                session.tokenHash,
                session.createdAt,
                session.updatedAt,
                session.queueId,
                session.expiresAt,
            )
        }
        db.gatedQueueQueriesQueries.deleteAll()
        for (queueId in checkpoint.gatedQueueIds) {
            db.gatedQueueQueriesQueries.insertGated(queueId)
        }
        db.quorumQueriesQueries.setBaselineReady(if (checkpoint.baselineReady) 1L else 0L)
        for (pending in checkpoint.pending) {
            if (db.replayLogQueriesQueries.selectByIdempotencyKey(pending.idempotencyKey).executeAsOneOrNull() == null) {
                replay.appendInherited(
                    pending.procedure,
                    pending.inputJson,
                    pending.idempotencyKey,
                    pending.hostDeviceSid,
                    pending.term,
                    pending.originatedAt,
                    pending.epochId,
                )
            }
        }
    }

    /**
     * The authority gates answer 503 before any input is read. Only joinQueue is rate limited,
     * keyed by the caller's remote address. Desk mutations need a desk device session, and its id
     * is passed to prepare. A null from requireDeviceAuth or receiveBoundedJson ends the call here
     * with no further response.
     */
    suspend fun execute(
        call: ApplicationCall,
        procedure: String,
        runtime: QuorumRuntime,
        rateLimiter: RateLimiter,
    ) {
        if (!baselineReady || cloudReachable()) {
            call.respondText("Local host has no write authority", status = HttpStatusCode.ServiceUnavailable)
            return
        }
        if (!runtime.available.value) {
            call.respondText("Local host has no write authority", status = HttpStatusCode.ServiceUnavailable)
            return
        }
        if (procedure == "joinQueue" && !rateLimiter.tryAcquire(call.request.origin.remoteAddress)) {
            respondTrpcError(call, TrpcError(TrpcCode.TOO_MANY_REQUESTS, "Too many requests", procedure))
            return
        }

        val sessionId = if (procedure in DESK_MUTATIONS) {
            requireDeviceAuth(call, procedure, DESK_ONLY)?.id ?: return
        } else {
            null
        }
        val raw = receiveBoundedJson(call, procedure) ?: return
        var committed: Prepared? = null
        try {
            // The cloud check repeats inside the proposal because the cloud may return between the
            // gate and the proposal. The thrown IllegalStateException lands in the generic branch
            // below.
            runtime.submit { term ->
                if (cloudReachable()) {
                    throw IllegalStateException("Cloud recovered before the mutation was proposed")
                }
                // Captures the prepared result. The requireNotNull below relies on submit having
                // run this lambda before it returns normally.
                prepare(procedure, raw, sessionId, term).also { committed = it }.command
            }
            val response = requireNotNull(committed)
            call.respondText(
                response.wire,
                ContentType.Application.Json,
                HttpStatusCode.fromValue(response.status),
            )
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as an
            // unknown outcome.
            throw exception
        } catch (exception: TrpcException) {
            respondTrpcError(call, exception.error)
        } catch (exception: IllegalArgumentException) {
            // Decoding failures and failed require checks surface here as
            // IllegalArgumentException, since kotlinx.serialization's SerializationException
            // extends it.
            respondTrpcError(call, TrpcError(TrpcCode.BAD_REQUEST, INVALID_INPUT_MESSAGE, procedure))
        } catch (exception: Exception) {
            // Covers the cloud-recovered check, the backlog size check and any submit failure. The
            // command may or may not have been committed.
            call.respondText(
                "Mutation outcome is unknown; check the queue before repeating it",
                status = HttpStatusCode.ServiceUnavailable,
            )
        }
    }

    /**
     * Runs the procedure against the live tables only to measure its effect. Local state changes
     * only when a committed command reaches apply.
     */
    private fun prepare(
        procedure: String,
        raw: String,
        sessionId: String?,
        term: Long,
    ): Prepared = db.transactionWithResult<Prepared> {
        val before = buildSnapshot(db)
        val notifications = mutableListOf<CommittedNotification>()
        var changed = false
        var inputJson = raw
        var status = 200

        // Records the error code's HTTP status as the response status and returns the error
        // envelope.
        fun fail(error: TrpcError): JsonElement {
            status = error.code.httpStatus
            return wrapError(error)
        }

        // A TrpcException becomes an error envelope. Any other failure is rethrown, which aborts
        // the transaction and reaches execute.
        fun <T> envelope(result: Result<T>, encode: (T) -> JsonElement): JsonElement =
            result.exceptionOrNull()?.let { if (it is TrpcException) fail(it.error) else throw it }
                ?: wrapSuccess(encode(result.getOrThrow()))

        val wire = when (procedure) {
            "callNext" -> {
                // The replay input gains an offlineCall object holding the called ticket id (or
                // null), the ids completed before it and the calling session. Notifications go out
                // for each completed prior ticket, then the called ticket.
                val input = hostJson.decodeFromString<CallNextInput>(raw)
                requireNotNull(sessionId)
                envelope(callNext(db, input, sessionId) { changed = true }) { result ->
                    val originalObject = hostJson.parseToJsonElement(raw).jsonObject
                    inputJson = JsonObject(originalObject + ("offlineCall" to JsonObject(mapOf(
                        "calledTicketId" to (result.ticket?.id?.let(::JsonPrimitive) ?: JsonNull),
                        "completedTicketIds" to JsonArray(result.completedPrior.map { JsonPrimitive(it.id) }),
                        "calledByDeviceSessionId" to JsonPrimitive(sessionId),
                    )))).toString()
                    for (completed in result.completedPrior) {
                        notifications += CommittedNotification(input.queueId, QueueEventPayload.Updated(completed))
                    }
                    result.ticket?.let { ticket ->
                        notifications += CommittedNotification(input.queueId, QueueEventPayload.Updated(ticket))
                        hostJson.encodeToJsonElement(ticket)
                    } ?: run {
                        // With no ticket to call, the 404 set here is swapped below for a
                        // NOT_FOUND error envelope.
                        status = 404
                        JsonNull
                    }
                }
            }

            "callTicket" -> {
                val bodyObject = hostJson.parseToJsonElement(raw).jsonObject
                requireNotNull(sessionId)
                // The replay input records the calling session. The body must be a JSON object;
                // otherwise jsonObject throws IllegalArgumentException and the call gets
                // BAD_REQUEST.
                inputJson = JsonObject(
                    bodyObject + ("calledByDeviceSessionId" to JsonPrimitive(sessionId)),
                ).toString()
                val input = hostJson.decodeFromString<CallTicketInput>(raw)
                envelope(callTicket(db, input, sessionId) { changed = true }) { ticket ->
                    notifications += CommittedNotification(ticket.queueId, QueueEventPayload.Updated(ticket))
                    hostJson.encodeToJsonElement(ticket)
                }
            }

            "completeTicket" -> {
                val input = hostJson.decodeFromString<CompleteTicketInput>(raw)
                envelope(completeTicket(db, input) { changed = true }) { ticket ->
                    notifications += CommittedNotification(ticket.queueId, QueueEventPayload.Updated(ticket))
                    hostJson.encodeToJsonElement(ticket)
                }
            }

            "skipTicket" -> {
                val input = hostJson.decodeFromString<SkipTicketInput>(raw)
                envelope(skipTicket(db, input) { changed = true }) { ticket ->
                    notifications += CommittedNotification(ticket.queueId, QueueEventPayload.Updated(ticket))
                    hostJson.encodeToJsonElement(ticket)
                }
            }

            "completeCurrent" -> {
                val input = hostJson.decodeFromString<CompleteCurrentInput>(raw)
                // A blank expected ticket id is rejected as BAD_REQUEST before the procedure runs.
                require(input.expectedTicketId.isNotBlank())
                envelope(completeCurrent(db, input) { changed = true }) { ticket ->
                    notifications += CommittedNotification(ticket.queueId, QueueEventPayload.Updated(ticket))
                    hostJson.encodeToJsonElement(ticket)
                }
            }

            "skipCurrent" -> {
                val input = hostJson.decodeFromString<SkipCurrentInput>(raw)
                require(input.expectedTicketId.isNotBlank())
                envelope(skipCurrent(db, input) { changed = true }) { ticket ->
                    notifications += CommittedNotification(ticket.queueId, QueueEventPayload.Updated(ticket))
                    hostJson.encodeToJsonElement(ticket)
                }
            }

            "joinQueue" -> {
                val input = hostJson.decodeFromString<JoinQueueInput>(raw)
                envelope(joinQueue(db, input) { changed = true }) { result ->
                    inputJson = joinReplayInput(raw, result)
                    notifications += CommittedNotification(input.queueId, QueueEventPayload.Joined(result.ticketId))
                    hostJson.encodeToJsonElement(result.output)
                }
            }

            "cancelTicket" -> {
                val input = hostJson.decodeFromString<CancelTicketInput>(raw)
                envelope(cancelTicket(db, input) { changed = true }) { cancelled ->
                    notifications += CommittedNotification(cancelled.queueId, QueueEventPayload.Cancelled(cancelled.ticketId))
                    hostJson.encodeToJsonElement(cancelled.output)
                }
            }

            else -> error("Unknown offline procedure")
        }.let {
            // Only callNext can leave status at 404 without an error envelope, so only its
            // success-shaped null result is replaced here.
            if (procedure == "callNext" && status == 404) {
                wrapError(TrpcError(TrpcCode.NOT_FOUND, "Not found", procedure))
            } else {
                it
            }
        }

        // The delta holds only rows that are new or differ from before. Deleted rows never appear.
        // For example, if A changes from WAITING to CALLED and B is unchanged, the delta holds
        // only A.
        val after = buildSnapshot(db)
        val oldQueues = before.queues.associateBy { it.id }
        val oldTickets = before.tickets.associateBy { it.id }
        val delta = ReplicationSnapshot(
            queues = after.queues.filter { oldQueues[it.id] != it },
            tickets = after.tickets.filter { oldTickets[it.id] != it },
        )
        // Term, epoch, delta and notifications are always sent. The replay fields are filled only
        // when the procedure reported a change.
        val command = QuorumCommand(
            snapshot = delta,
            procedure = procedure.takeIf { changed },
            inputJson = inputJson.takeIf { changed },
            hostDeviceSid = hostDeviceSid.takeIf { changed },
            term = term,
            epochId = epochId,
            idempotencyKey = newUuidV7().takeIf { changed },
            originatedAt = nowIso().takeIf { changed },
            notifications = notifications,
        )

        // Adds this command's replay to the existing backlog, so the size check below measures the
        // checkpoint as it would be after commit.
        val pending = pendingReplays() + if (changed) {
            listOf(
                PendingReplay(
                    procedure,
                    inputJson,
                    hostDeviceSid,
                    term,
                    epochId,
                    requireNotNull(command.idempotencyKey),
                    requireNotNull(command.originatedAt),
                ),
            )
        } else {
            emptyList()
        }
        val checkpoint = hostJson.encodeToString(
            QuorumCheckpointPayload.serializer(),
            checkpointPayload(after, pending),
        ).toByteArray(Charsets.UTF_8)
        // The limit is 4 × 1024 × 1024 = 4,194,304 bytes of UTF-8 JSON. Exceeding it throws
        // IllegalStateException, which execute turns into a 503.
        check(checkpoint.size <= 4 * 1024 * 1024) {
            "Local replay backlog exceeds the supported size; restore the cloud connection"
        }
        // The mutation is only computed here; the local transaction is always rolled back.
        rollback(
            Prepared(
                hostJson.encodeToString(QuorumCommand.serializer(), command),
                hostJson.encodeToString(JsonElement.serializer(), wire),
                status,
            ),
        )
    }

    /**
     * command is the serialized QuorumCommand proposed to the log. wire and status are the HTTP
     * body and status returned once the proposal succeeds.
     */
    private data class Prepared(val command: String, val wire: String, val status: Int)

    companion object {
        /**
         * These procedures require a desk device session in execute.
         */
        private val DESK_MUTATIONS = setOf(
            "callNext", "callTicket", "completeTicket", "skipTicket", "completeCurrent", "skipCurrent",
        )
        private val ACTIVE_TICKETS = setOf("WAITING", "CALLED")
        /**
         * Lists all eight procedures that prepare handles.
         */
        val PROCEDURES = DESK_MUTATIONS + setOf("joinQueue", "cancelTicket")
    }
}
