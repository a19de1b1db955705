/*
 * Runs the ticket procedures directly against a fresh SQLite host database that holds one active
 * queue, q1. Each procedure returns a Kotlin Result; failures carry a TrpcException whose error
 * code the tests compare. Writes accept an optional callback, which the tests count to see which
 * calls were logged. The tests walk a queue from join through call, complete, skip and cancel,
 * then check that finished tickets and unknown ids are refused.
 */
package io.pelvenor.host.procedures

import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.server.TrpcCode
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProceduresTest {
    /**
     * A new temp database for each test instance, so ticket numbers start at 1 in every test.
     */
    private val db = HostDatabase(DriverFactory(Files.createTempDirectory("proc").resolve("h.db").toString()).createDriver()).also {
        it.queueQueriesQueries.insertQueue("q1", "Main", "main", "ACTIVE", 0, "loc", "t", "t")
    }

    /**
     * Casts the failure to TrpcException, so it throws if the result succeeded or failed another
     * way. Use it only where a TrpcException failure is expected.
     */
    private fun code(result: Result<*>) = (result.exceptionOrNull() as TrpcException).error.code

    @Test
    fun `a desk serves a queue from join to cancel`() {
        var logged = 0
        val first = joinQueue(db, JoinQueueInput("q1")) { logged++ }.getOrThrow()
        val second = joinQueue(db, JoinQueueInput("q1")) { logged++ }.getOrThrow()
        // The third join passes no callback, so only the first two joins count towards `logged`.
        val third = joinQueue(db, JoinQueueInput("q1")).getOrThrow()
        assertEquals(listOf(1, 2, 3), listOf(first, second, third).map { it.output.number })
        // Position counts the tickets ahead, so the third of three waiting tickets is at 2.
        assertEquals(2, ticketByHash(db, TicketByHashInput(third.output.hash)).getOrThrow().position)

        // Calls the oldest waiting ticket for desk-1. This is the third and last call that
        // increments `logged`, which gives the final count of 3.
        val called = callNext(db, CallNextInput("q1"), "desk-1") { logged++ }.getOrThrow()
        assertEquals(first.ticketId, called.ticket?.id)
        assertEquals("CALLED", called.ticket?.status)
        val completed = completeCurrent(db, CompleteCurrentInput("q1", first.ticketId)).getOrThrow()
        assertEquals("COMPLETED", completed.status)

        // The next call completes nothing: the desk's called ticket is already done.
        val next = callNext(db, CallNextInput("q1"), "desk-1").getOrThrow()
        assertEquals(second.ticketId, next.ticket?.id)
        assertEquals(emptyList(), next.completedPrior)
        assertEquals("SKIPPED", skipTicket(db, SkipTicketInput(second.ticketId)).getOrThrow().status)

        // Cancelling by hash takes the ticket out of the line, so its position becomes null. With
        // the first ticket completed and the second skipped, none is left waiting.
        val cancelled = cancelTicket(db, CancelTicketInput(third.output.hash)).getOrThrow()
        assertEquals(third.ticketId, cancelled.ticketId)
        assertNull(ticketByHash(db, TicketByHashInput(third.output.hash)).getOrThrow().position)
        assertEquals(3, logged)
        assertEquals(0, queueSnapshot(db, QueueSnapshotInput("q1")).getOrThrow().waitingCount)
    }

    @Test
    fun `finished tickets are not moved again`() {
        val joined = joinQueue(db, JoinQueueInput("q1")).getOrThrow()
        cancelTicket(db, CancelTicketInput(joined.output.hash)).getOrThrow()
        var logged = false
        // Every move of a canceled ticket fails with CONFLICT, and the refused call does not run
        // its callback.
        assertEquals(TrpcCode.CONFLICT, code(callTicket(db, CallTicketInput(joined.ticketId), "desk-1") { logged = true }))
        assertEquals(TrpcCode.CONFLICT, code(completeTicket(db, CompleteTicketInput(joined.ticketId))))
        assertEquals(TrpcCode.CONFLICT, code(cancelTicket(db, CancelTicketInput(joined.output.hash))))
        assertEquals(TrpcCode.CONFLICT, code(skipCurrent(db, SkipCurrentInput("q1", joined.ticketId))))
        assertEquals("CANCELED", db.ticketQueriesQueries.selectById(joined.ticketId).executeAsOne().status)
        assertEquals(false, logged)
    }

    @Test
    fun `unknown queues and tickets are not found`() {
        assertEquals(TrpcCode.NOT_FOUND, code(joinQueue(db, JoinQueueInput("nope"))))
        assertEquals(TrpcCode.NOT_FOUND, code(callTicket(db, CallTicketInput("nope"))))
        assertEquals(TrpcCode.NOT_FOUND, code(ticketByHash(db, TicketByHashInput("nope"))))
        // An empty queue is not an error: callNext succeeds with no ticket.
        assertNull(callNext(db, CallNextInput("q1"), "desk-1").getOrThrow().ticket)
    }
}
