package io.pelvenor.host.replication

import io.pelvenor.host.db.HostDatabase
import org.slf4j.LoggerFactory

/**
 * Applies a [ReplicationSnapshot] into the host's SQLite DB.
 *
 * Semantics — full-table replacement, reconcile style:
 *  - delete all tickets, then all queues (within one transaction)
 *  - insert snapshot queues + tickets verbatim (preserving IDs / hashes / numbers)
 *  - upsert device_session rows: `deleteByIdOrTokenHash(id, tokenHash)` then
 *    `insertDeviceSession` in the same transaction — `deleteByIdOrTokenHash`
 *    matches on EITHER id OR token_hash, so both same-id/changed-hash and new-id/same-hash
 *    cases are handled.
 *
 * Runs synchronously inside a single SQLDelight transaction.
 */
object SnapshotApplier {
    private val log = LoggerFactory.getLogger(SnapshotApplier::class.java)

    /**
     * Replaces all queue and ticket data with the snapshot contents and upserts its device sessions.
     * @throws Exception rolls back the transaction on any error.
     */
    fun apply(
        db: HostDatabase,
        snapshot: ReplicationSnapshot,
    ) {
        // The deletes, the inserts and the session upserts commit together. If any step throws,
        // the earlier queues and tickets stay in place.
        db.transaction {
            // Full replace: delete tickets before queues
            db.ticketQueriesQueries.deleteAll()
            // Queues and tickets are wiped completely, but device sessions are never bulk-deleted.
            // Sessions missing from the snapshot therefore survive the apply.
            db.queueQueriesQueries.deleteAll()

            // Queues go in before tickets, so every ticket's queueId names a row that already
            // exists.
            for (q in snapshot.queues) {
                db.queueQueriesQueries.insertQueue(
                    id = q.id,
                    name = q.name,
                    slug = q.slug,
                    status = q.status,
                    nextTicketNumber = q.nextTicketNumber,
                    locationId = q.locationId,
                    createdAt = q.createdAt,
                    updatedAt = q.updatedAt,
                )
            }

            // Ticket ids, numbers and hashes are written as given. Nothing here renumbers or
            // rehashes them.
            for (t in snapshot.tickets) {
                db.ticketQueriesQueries.insertSnapshotTicket(
                    id = t.id,
                    queueId = t.queueId,
                    number = t.number,
                    hash = t.hash,
                    status = t.status,
                    calledByDeviceSessionId = t.calledByDeviceSessionId,
                    createdAt = t.createdAt,
                    updatedAt = t.updatedAt,
                )
            }

            // Validate deviceType before inserting sessions. Unknown types are rejected with a warning
            // (partial apply: valid rows proceed, invalid rows are skipped and logged).
            val (validSessions, skippedSessions) =
                snapshot.deviceSessions.partition { ds ->
                    ds.deviceType in ALLOWED_DEVICE_TYPES
                }
            // Skipped sessions are only logged and do not abort the transaction. The message lists
            // id/type pairs, for example "s1/printer".
            if (skippedSessions.isNotEmpty()) {
                log.warn(
                    "snapshot apply: skipping ${skippedSessions.size} deviceSession row(s) with " +
                        "unexpected deviceType(s): " +
                        skippedSessions.joinToString { "${it.id}/${it.deviceType}" },
                )
            }

            // Upsert device_session rows from the snapshot. Delete-by-id-or-token then insert so
            // both same-id/changed-hash and new-id/same-hash cases are clean.
            for (ds in validSessions) {
                // Matching on either column removes the row with this id and any other row holding
                // this token hash, so the insert cannot collide on either.
                db.deviceSessionQueriesQueries.deleteByIdOrTokenHash(
                    id = ds.id,
                    tokenHash = ds.tokenHash,
                )
                db.deviceSessionQueriesQueries.insertAssignedDeviceSession(
                    id = ds.id,
                    deviceType = ds.deviceType,
                    tokenHash = ds.tokenHash,
                    createdAt = ds.createdAt,
                    updatedAt = ds.updatedAt,
                    queueId = ds.queueId,
                    expiresAt = ds.expiresAt,
                )
            }
        }
        // These counts come from the snapshot, so the deviceSessions figure still includes rows
        // skipped above.
        log.info(
            "snapshot applied: ${snapshot.queues.size} queues, ${snapshot.tickets.size} tickets, " +
                "${snapshot.deviceSessions.size} deviceSessions, highWaterMark=${snapshot.highWaterMark}",
        )
    }

    /**
     * Allowed deviceType values.
     */
    private val ALLOWED_DEVICE_TYPES = setOf("kiosk", "display", "desk")
}
