package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory

/** Records each durable vote in the voter marker beside the database. */
internal class QuorumVoteRecorder(private val driverFactory: DriverFactory) : (Long, String?) -> Unit {
    override fun invoke(term: Long, candidate: String?) {
        // The term and candidate are passed on unchanged, including a null candidate.
        driverFactory.persistQuorumVote(term, candidate)
    }
}
