package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase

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
