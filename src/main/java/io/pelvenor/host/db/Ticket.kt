/*
 * Immutable ticket row whose only nullable field is calledByDeviceSessionId, with both timestamps
 * stored as plain strings.
 */
package io.pelvenor.host.db

public data class Ticket(
  public val id: String,
  public val number: Long,
  public val hash: String,
  public val status: String,
  public val queueId: String,
  public val calledByDeviceSessionId: String?,
  public val createdAt: String,
  public val updatedAt: String,
)
