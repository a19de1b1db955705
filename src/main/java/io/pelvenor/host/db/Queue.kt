/*
 * Holds one queue record as an immutable value with generated equality, copy and destructuring.
 */
package io.pelvenor.host.db

public data class Queue(
  public val id: String,
  public val name: String,
  public val slug: String,
  public val status: String,
  public val nextTicketNumber: Long,
  public val locationId: String,
  public val createdAt: String,
  public val updatedAt: String,
)
