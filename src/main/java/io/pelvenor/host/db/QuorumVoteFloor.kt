/*
 * Pairs a term with an optional votedFor value; data-class equality compares both fields.
 */
package io.pelvenor.host.db

data class QuorumVoteFloor(
  val term: Long,
  val votedFor: String?,
)
