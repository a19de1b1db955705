/*
 * Immutable value holding one quorum state: membership, term, optional vote, and commit, applied
 * and baseline counters.
 */
package io.pelvenor.host.db

data class QuorumState(
  val singleton: Long,
  val membership: String,
  val term: Long,
  val votedFor: String?,
  val commitIndex: Long,
  val appliedIndex: Long,
  val baselineReady: Long,
)
