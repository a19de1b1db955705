package io.pelvenor.host.db

/** A command stored in the quorum log at the given index and term. */
data class QuorumEntry(val logIndex: Long, val term: Long, val command: String)
