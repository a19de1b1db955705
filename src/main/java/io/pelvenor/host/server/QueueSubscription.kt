/*
 * Decides whether a socket client may subscribe to a queue, and trims queue events for customers.
 * authorizeQueueSubscription requires the queue to exist, then checks a customer ticket hash if
 * one is given, or else a desk or display token. It returns a QueueSubscription, or null on any
 * failure. The subscription's checks query the database again on every call.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

sealed class QueueSubscription(val role: String) {
  class Device(val tokenHash: String, role: String) : QueueSubscription(role)

  class Customer(val ticketHash: String) : QueueSubscription("customer")

  /**
   * Checks whether this subscription may view [queueId].
   */
  fun isAuthorized(db: HostDatabase, queueId: String): Boolean =
    when (this) {
      is Device ->
        db.deviceSessionQueriesQueries
          .findByTokenHash(tokenHash)
          .executeAsOneOrNull()
          ?.deviceType == role
      is Customer ->
        db.ticketQueriesQueries
          .selectByHash(ticketHash)
          .executeAsOneOrNull()
          ?.queueId == queueId
    }

  /**
   * Reports whether a customer ticket is missing or no longer active.
   */
  fun isFinished(db: HostDatabase): Boolean =
    this is Customer &&
      db.ticketQueriesQueries
        .selectByHash(ticketHash)
        .executeAsOneOrNull()
        ?.status !in ACTIVE_TICKET_STATUSES
}

/**
 * Tickets with any other status, or with no matching row, count as finished.
 */
internal val ACTIVE_TICKET_STATUSES = setOf("WAITING", "CALLED")

/**
 * A ticket hash must be exactly 22 letters, digits, underscores or hyphens, so malformed input is
 * rejected before any ticket lookup.
 */
private val TICKET_HASH_PATTERN = Regex("^[A-Za-z0-9_-]{22}$")

/**
 * Authorizes desk, display, or customer subscriptions to one queue.
 */
fun authorizeQueueSubscription(
  db: HostDatabase,
  queueId: String,
  claimedRole: String?,
  token: String?,
  ticketHash: String?,
  authentication: LocalDeviceAuthentication,
): QueueSubscription? {
  db.queueQueriesQueries.selectById(queueId).executeAsOneOrNull() ?: return null
  // When a ticket hash is present, it decides the result and the token and role are ignored: the
  // ticket must belong to this queue and be WAITING or CALLED.
  if (ticketHash != null) {
    if (!ticketHash.matches(TICKET_HASH_PATTERN)) return null
    return QueueSubscription.Customer(ticketHash).takeIf {
      it.isAuthorized(db, queueId) && !it.isFinished(db)
    }
  }
  if (token == null || claimedRole == null || claimedRole !in DESK_OR_DISPLAY) return null
  val session = authentication.resolve(token) ?: return null
  // A device passes only when its session's device type equals the claimed role; an unknown token
  // or session yields null.
  return QueueSubscription.Device(session.tokenHash, claimedRole).takeIf { it.isAuthorized(db, queueId) }
}

/**
 * Builds the customer-safe subset of a queue event.
 */
fun QueueEventEnvelope.customerProjection(): JsonObject {
  val type =
    when (payload) {
      is QueueEventPayload.Joined -> "joined"
      is QueueEventPayload.Cancelled -> "cancelled"
      is QueueEventPayload.Updated -> "updated"
      is QueueEventPayload.QueueStatus -> "queue:status"
    }
  // Payload fields are dropped, so a Joined event becomes just the event name plus payload type
  // "joined".
  return JsonObject(
    mapOf(
      "event" to JsonPrimitive(event),
      "payload" to JsonObject(mapOf("type" to JsonPrimitive(type))),
    ),
  )
}
