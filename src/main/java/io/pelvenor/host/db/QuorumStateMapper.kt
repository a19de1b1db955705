/*
 * Function object that builds a QuorumState from seven positional values, passing each straight
 * through in declaration order; only votedFor may be null.
 */
package io.pelvenor.host.db

internal object QuorumStateMapper : (Long, String, Long, String?, Long, Long, Long) -> QuorumState {
  override fun invoke(
    singleton: Long,
    membership: String,
    term: Long,
    votedFor: String?,
    commitIndex: Long,
    appliedIndex: Long,
    baselineReady: Long,
  ): QuorumState = QuorumState(singleton, membership, term, votedFor, commitIndex, appliedIndex, baselineReady)
}
