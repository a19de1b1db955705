/*
 * Holds one replay evidence row, pairing an idempotency key with a queue id.
 */
package io.pelvenor.host.db

public data class ReservationReplayEvidence(
  public val idempotencyKey: String,
  public val queueId: String,
)
