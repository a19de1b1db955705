/*
 * Each write procedure opens a transaction, rejects a missing row or a wrong status through fail,
 * applies its update, calls the hook, then re-reads the row so the returned DTO shows the new
 * status and timestamps. Single-ticket moves go through transition, which checks the status first,
 * or through finishCurrent, which lets one conditional update do the check. queueSnapshot and
 * ticketByHash only read and run without a transaction. Any exception, not only those from fail,
 * becomes a failed Result through runCatching.
 */
@file:JvmName("Procedures")

package io.pelvenor.host.procedures

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.Ticket
import io.pelvenor.host.db.generateTicketHash
import io.pelvenor.host.db.newId
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.server.TrpcCode
import io.pelvenor.host.server.TrpcError

/*
 * The queue procedures that desks, displays and kiosks call. Each runs in one transaction on the
 * host database and returns a Result whose failure is a [TrpcException]. The replay hook runs
 * inside that transaction, and only when the procedure changed something.
 */

private const val NEXT_WAITING_LIMIT = 10L
/**
 * This limit and the one above cap the snapshot's recentCalled and nextWaiting lists.
 */
private const val RECENT_CALLED_LIMIT = 5L

/** Tickets that a desk may still call: a cancelled or completed ticket is not called again. */
private val CALLABLE = setOf("WAITING", "CALLED", "SKIPPED")

/** Tickets still in the queue, which may be completed or skipped. */
private val ACTIVE = setOf("WAITING", "CALLED")

/**
 * Issues a ticket. The queue's counter is incremented and then read back in the same transaction,
 * and the value read becomes the ticket's number, with a random hash for the customer's page. An
 * unknown queue fails with NOT_FOUND before the counter changes. The hook always runs.
 */
fun joinQueue(
    db: HostDatabase,
    input: JoinQueueInput,
    replayHook: (() -> Unit)? = null,
): Result<JoinQueueResult> = runCatching {
    db.transactionWithResult {
        val queues = db.queueQueriesQueries
        queues.selectById(input.queueId).executeAsOneOrNull() ?: fail(TrpcCode.NOT_FOUND, "Queue not found", "joinQueue")
        val now = nowIso()
        queues.incrementTicketNumber(now, input.queueId)
        val number = queues.selectById(input.queueId).executeAsOne().nextTicketNumber
        val id = newId()
        val hash = generateTicketHash()
        db.ticketQueriesQueries.insertTicket(id, input.queueId, number, hash, now, now)
        replayHook?.invoke()
        JoinQueueResult(JoinQueueOutput(hash, number.toInt()), id)
    }
}

/**
 * Advances one desk. Every ticket the desk session still has called on this queue is completed,
 * then the oldest waiting ticket, if there is one, is called for the same session. prior is read
 * before completeCalledByDeviceSession runs, so it lists exactly the tickets that update changes.
 */
fun callNext(
    db: HostDatabase,
    input: CallNextInput,
    hostDeviceSid: String? = null,
    replayHook: (() -> Unit)? = null,
): Result<CallNextResult> = runCatching {
    db.transactionWithResult {
        db.queueQueriesQueries.selectById(input.queueId).executeAsOneOrNull()
            ?: fail(TrpcCode.NOT_FOUND, "Queue not found", "callNext")
        val tickets = db.ticketQueriesQueries
        val now = nowIso()
        val prior = tickets.findCalledByDeviceSession(input.queueId, hostDeviceSid).executeAsList()
        tickets.completeCalledByDeviceSession(now, input.queueId, hostDeviceSid)
        val next = tickets.findOldestWaiting(input.queueId).executeAsOneOrNull()
        if (next != null) tickets.transitionToCalled(hostDeviceSid, now, next.id)
        // With no prior ticket and nobody waiting, nothing changed, so the hook is skipped and the
        // result holds a null ticket and an empty list.
        if (prior.isNotEmpty() || next != null) replayHook?.invoke()
        // Both parts are re-read by id after the updates so they carry the new status, caller and
        // updatedAt.
        CallNextResult(
            ticket = next?.let { tickets.selectById(it.id).executeAsOne().toDto() },
            completedPrior = prior.map { tickets.selectById(it.id).executeAsOne().toDto() },
        )
    }
}

/**
 * CALLABLE lets a desk re-call a CALLED ticket or bring back a SKIPPED one. Any other status gives
 * CONFLICT.
 */
fun callTicket(
    db: HostDatabase,
    input: CallTicketInput,
    hostDeviceSid: String? = null,
    replayHook: (() -> Unit)? = null,
): Result<TicketDto> = transition(db, input.ticketId, "callTicket", CALLABLE, replayHook) { now ->
    db.ticketQueriesQueries.transitionCalledById(hostDeviceSid, now, input.ticketId)
}

/**
 * Only WAITING or CALLED tickets pass. A SKIPPED ticket is a CONFLICT here but can still go
 * through callTicket.
 */
fun completeTicket(
    db: HostDatabase,
    input: CompleteTicketInput,
    replayHook: (() -> Unit)? = null,
): Result<TicketDto> = transition(db, input.ticketId, "completeTicket", ACTIVE, replayHook) { now ->
    db.ticketQueriesQueries.transitionCompletedById(now, input.ticketId)
}

fun skipTicket(
    db: HostDatabase,
    input: SkipTicketInput,
    replayHook: (() -> Unit)? = null,
): Result<TicketDto> = transition(db, input.ticketId, "skipTicket", ACTIVE, replayHook) { now ->
    db.ticketQueriesQueries.transitionSkippedById(now, input.ticketId)
}

/**
 * Succeeds only if expectedTicketId is the called ticket of queueId, so a desk acting on a stale
 * view gets CONFLICT instead of finishing another ticket.
 */
fun completeCurrent(
    db: HostDatabase,
    input: CompleteCurrentInput,
    replayHook: (() -> Unit)? = null,
): Result<TicketDto> = finishCurrent(db, input.queueId, input.expectedTicketId, "COMPLETED", "completeCurrent", replayHook)

fun skipCurrent(
    db: HostDatabase,
    input: SkipCurrentInput,
    replayHook: (() -> Unit)? = null,
): Result<TicketDto> = finishCurrent(db, input.queueId, input.expectedTicketId, "SKIPPED", "skipCurrent", replayHook)

/**
 * The row is read first only to report its ids and, when no row changes, its status in the
 * CONFLICT message. Whether cancelling is allowed is decided by the update's own condition.
 */
fun cancelTicket(
    db: HostDatabase,
    input: CancelTicketInput,
    replayHook: (() -> Unit)? = null,
): Result<CancelTicketResult> = runCatching {
    db.transactionWithResult {
        val tickets = db.ticketQueriesQueries
        val ticket = tickets.selectByHash(input.hash).executeAsOneOrNull()
            ?: fail(TrpcCode.NOT_FOUND, "Ticket not found", "cancelTicket")
        // value is the count of rows the update changed, so 0 means the ticket's status did not
        // allow cancelling.
        if (tickets.transitionCanceledByHash(nowIso(), input.hash).value == 0L) {
            fail(TrpcCode.CONFLICT, "Ticket is already ${ticket.status}", "cancelTicket")
        }
        replayHook?.invoke()
        CancelTicketResult(ticket.queueId, ticket.id, CancelTicketOutput(ticket.id, "CANCELED"))
    }
}

fun queueSnapshot(db: HostDatabase, input: QueueSnapshotInput): Result<QueueSnapshotDto> = runCatching {
    val queue = db.queueQueriesQueries.selectById(input.queueId).executeAsOneOrNull()
        ?: fail(TrpcCode.NOT_FOUND, "Queue not found", "queueSnapshot")
    val tickets = db.ticketQueriesQueries
    QueueSnapshotDto(
        queueId = queue.id,
        name = queue.name,
        status = queue.status,
        waitingCount = tickets.countWaiting(queue.id).executeAsOne().toInt(),
        nextWaiting = tickets.nextWaiting(queue.id, NEXT_WAITING_LIMIT).executeAsList()
            .map { NextTicketDto(it.id, it.number.toInt()) },
        recentCalled = tickets.recentCalled(queue.id, RECENT_CALLED_LIMIT).executeAsList()
            .map { NextTicketDto(it.id, it.number.toInt()) },
        current = tickets.findMostRecentCalled(queue.id).executeAsOneOrNull()?.toDto(),
    )
}

/**
 * position is set only for WAITING tickets and counts the waiting tickets ahead of this number.
 * For example, waiting numbers 3 and 5 ahead of ticket 7 give 2. Other statuses report null.
 */
fun ticketByHash(db: HostDatabase, input: TicketByHashInput): Result<TicketByHashOutput> = runCatching {
    val ticket = db.ticketQueriesQueries.selectByHashWithQueueName(input.hash).executeAsOneOrNull()
        ?: fail(TrpcCode.NOT_FOUND, "Ticket not found", "ticketByHash")
    val position = if (ticket.status == "WAITING") {
        db.ticketQueriesQueries.countWaitingBefore(ticket.queueId, ticket.number).executeAsOne().toInt()
    } else {
        null
    }
    TicketByHashOutput(ticket.id, ticket.number.toInt(), ticket.status, ticket.queueId, ticket.queueName, position)
}

/** Moves one ticket by id after checking that its status is one of [from]. */
private fun transition(
    db: HostDatabase,
    ticketId: String,
    path: String,
    from: Set<String>,
    replayHook: (() -> Unit)?,
    update: (now: String) -> Unit,
): Result<TicketDto> = runCatching {
    db.transactionWithResult {
        val tickets = db.ticketQueriesQueries
        val ticket = tickets.selectById(ticketId).executeAsOneOrNull() ?: fail(TrpcCode.NOT_FOUND, "Ticket not found", path)
        // A status outside from, such as completing a CANCELED ticket, fails with CONFLICT and the
        // message names the status found.
        if (ticket.status !in from) fail(TrpcCode.CONFLICT, "Ticket is already ${ticket.status}", path)
        update(nowIso())
        replayHook?.invoke()
        tickets.selectById(ticketId).executeAsOne().toDto()
    }
}

/** Completes or skips the called ticket the desk expects; another called ticket is a conflict. */
private fun finishCurrent(
    db: HostDatabase,
    queueId: String,
    expectedTicketId: String,
    status: String,
    path: String,
    replayHook: (() -> Unit)?,
): Result<TicketDto> = runCatching {
    db.transactionWithResult {
        val tickets = db.ticketQueriesQueries
        // A missing ticket, a ticket in another queue and a ticket that is not called all change 0
        // rows, so each gives CONFLICT and never NOT_FOUND.
        if (tickets.transitionFromCalledById(status, nowIso(), expectedTicketId, queueId).value == 0L) {
            fail(TrpcCode.CONFLICT, "Ticket $expectedTicketId is not the called ticket", path)
        }
        replayHook?.invoke()
        tickets.selectById(expectedTicketId).executeAsOne().toDto()
    }
}

/**
 * Returns Nothing, so it can end an elvis chain. When thrown inside transactionWithResult, it
 * rolls that transaction back.
 */
private fun fail(code: TrpcCode, message: String, path: String): Nothing = throw TrpcException(TrpcError(code, message, path))

/**
 * Narrows the stored Long number to Int for the wire DTO.
 */
private fun Ticket.toDto() = TicketDto(id, queueId, number.toInt(), hash, status, calledByDeviceSessionId, createdAt, updatedAt)
