/*
 * Serves a JSON copy of the host database's queues, tickets and device sessions, plus the highest
 * replay-log idempotency key, on an HTTP GET route. The route first checks a bearer token if an
 * auth object was given. It then calls buildSnapshot, which reads every table inside one
 * transaction, and encodes the result with SNAPSHOT_JSON. Hashes from the optional provider are
 * passed through unchanged.
 */
package io.pelvenor.host.replication

import io.pelvenor.host.db.HostDatabase
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.Json

/**
 * Configures GET /replication/snapshot.
 *
 * Protected by the caller-supplied [auth].
 * When [auth] is null, no auth check is enforced.
 */
fun Route.replicationSnapshotRoute(
    db: HostDatabase,
    auth: ReplicationAuth? = null,
    hostEligibleHashesProvider: (() -> List<String>)? = null,
) {
    get("/replication/snapshot") {
        if (auth != null) {
            val authHeader = call.request.headers["Authorization"]
            // substring(7) drops the seven characters of "Bearer " and trim removes padding, so
            // "bearer abc " becomes "abc". A header without the prefix yields null.
            val token =
                authHeader
                    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                    ?.substring(7)
                    ?.trim()
            // A missing, blank or rejected token gets a 401 with an empty body. The return stops
            // the handler before any database read.
            if (token.isNullOrBlank() || !auth.validate(token)) {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond("")
                return@get
            }
        }

        // With no provider, the snapshot carries an empty hash list.
        val hashes = hostEligibleHashesProvider?.invoke() ?: emptyList()
        val snapshot = buildSnapshot(db, hostEligibleHashes = hashes)
        val json = SNAPSHOT_JSON.encodeToString(ReplicationSnapshot.serializer(), snapshot)
        call.respondText(json, ContentType.Application.Json, HttpStatusCode.OK)
    }
}

val SNAPSHOT_JSON =
    Json {
        // Properties equal to their declared defaults are left out of the encoded JSON.
        encodeDefaults = false
        // When decoding, fields not present in the Kotlin class are skipped instead of failing.
        ignoreUnknownKeys = true
    }

/**
 * Builds a snapshot from the current DB state. Empty tables return empty lists.
 * [highWaterMark] is MAX(idempotency_key) from replay_log; null when empty.
 */
fun buildSnapshot(
    db: HostDatabase,
    hostEligibleHashes: List<String> = emptyList(),
): ReplicationSnapshot =
    db.transactionWithResult {
        val queues =
            db.queueQueriesQueries.selectAll().executeAsList().map { q ->
                SnapshotQueue(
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

        val tickets =
            db.ticketQueriesQueries.selectAll().executeAsList().map { t ->
                SnapshotTicket(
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

        // The safe call yields null when the query returns no row or a null maximum.
        val highWaterMark = db.replayLogQueriesQueries.selectMaxIdempotencyKey().executeAsOneOrNull()?.MAX

        val deviceSessions =
            db.deviceSessionQueriesQueries.selectAll().executeAsList().map { ds ->
                SnapshotDeviceSession(
                    id = ds.id,
                    deviceType = ds.deviceType,
                    tokenHash = ds.tokenHash,
                    createdAt = ds.createdAt,
                    updatedAt = ds.updatedAt,
                    queueId = ds.queueId,
                    expiresAt = ds.expiresAt,
                )
            }

        // The last expression of the lambda becomes the transaction's return value.
        ReplicationSnapshot(
            queues = queues,
            tickets = tickets,
            highWaterMark = highWaterMark,
            hostEligibleHashes = hostEligibleHashes,
            deviceSessions = deviceSessions,
        )
    }
