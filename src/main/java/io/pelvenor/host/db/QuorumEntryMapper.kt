/*
 * Function object that builds a QuorumEntry from log index, term and mutation, keeping argument
 * order.
 */
package io.pelvenor.host.db

internal object QuorumEntryMapper : (Long, Long, String) -> QuorumEntry {
  override fun invoke(logIndex: Long, term: Long, mutation: String): QuorumEntry =
    QuorumEntry(logIndex, term, mutation)
}
