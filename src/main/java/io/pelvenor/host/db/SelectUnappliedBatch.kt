/*
 * Carries one row of seven columns, where epochId is the only nullable one and the timestamp is
 * kept as text.
 */
package io.pelvenor.host.db

public data class SelectUnappliedBatch(
  public val idempotencyKey: String,
  public val hostDeviceSid: String,
  public val term: Long,
  public val procedure: String,
  public val inputJson: String,
  public val originatedAt: String,
  public val epochId: String?,
)
