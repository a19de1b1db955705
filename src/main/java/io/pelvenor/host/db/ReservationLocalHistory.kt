/*
 * Holds one history row: its id and its complete and unresolved values.
 */
package io.pelvenor.host.db

public data class ReservationLocalHistory(
  public val id: Long,
  public val complete: Long,
  public val unresolved: Long,
)
