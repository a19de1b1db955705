/*
 * Holds five non-null columns, pairing ticket fields with their queue's id and name.
 */
package io.pelvenor.host.db

public data class SelectByHashWithQueueName(
  public val id: String,
  public val number: Long,
  public val status: String,
  public val queueId: String,
  public val queueName: String,
)
