/*
 * Holds the storage binding row: a birth id and an optional granted period.
 */
package io.pelvenor.host.db

public data class ReservationStorageBinding(
  public val id: Long,
  public val storageBirthId: String,
  public val grantedPeriodId: String?,
)
