/*
 * Immutable record pairing a number with a calling device session id that may be null.
 */
package io.pelvenor.host.db

public data class RecentCalled(
  public val id: String,
  public val number: Long,
  public val calledByDeviceSessionId: String?,
  public val updatedAt: String,
)
