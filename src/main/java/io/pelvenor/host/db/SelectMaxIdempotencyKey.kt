/*
 * Wraps one text column, MAX, declared nullable so an absent value arrives as null.
 */
package io.pelvenor.host.db

public data class SelectMaxIdempotencyKey(
  public val MAX: String?,
)
