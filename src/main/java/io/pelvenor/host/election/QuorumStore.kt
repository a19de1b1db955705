/*
 * Stores a replicated log, with its term, vote, commit and apply cursors, in a SQLDelight database
 * tied to one membership. The constructor fails unless the stored membership equals this one.
 * Callers vote, append or truncate entries, and commitTo advances the commit index and applies
 * entries one by one. compact folds applied entries into a checkpoint, and install replaces the
 * log prefix with a received one. last and entry fall back to the checkpoint once its entries are
 * deleted.
 */
package io.pelvenor.host.election

import app.cash.sqldelight.db.QueryResult
import io.pelvenor.host.db.HostDatabase
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class QuorumStore(
    private val db: HostDatabase,
    members: Set<String>,
    clusterId: String = "",
    private val persistVote: (term: Long, peer: String?) -> Unit = { _, _ -> },
) {
    private val queries = db.quorumQueriesQueries

    init {
        require(members.isNotEmpty() && members.all { it.isNotBlank() })
        // Sorting makes member order irrelevant, so {b, a} and {a, b} encode alike, while the
        // leading clusterId separates clusters that have the same members.
        val value = listOf(clusterId) + members.sorted()
        val membership = Json.encodeToString(value)
        queries.initialize(membership)
        require(queries.state().executeAsOne().membership == membership) {
            "Quorum membership differs from the persisted cluster"
        }
    }

    fun state(): QuorumState =
        queries.state().executeAsOne().let { QuorumState(it.term, it.votedFor, it.commitIndex, it.appliedIndex) }

    fun vote(
        term: Long,
        candidate: String?,
    ) {
        // The callback runs before the row update, so if it throws, the vote is not written.
        persistVote(term, candidate)
        queries.vote(term, candidate)
    }

    fun last(): QuorumEntry? =
        queries
            .lastEntry()
            .executeAsOneOrNull()
            ?.let { QuorumEntry(it.logIndex, it.term, it.command) } ?: checkpoint()?.let { QuorumEntry(it.index, it.term, "") }

    fun entry(index: Long): QuorumEntry? =
        queries
            .entry(index)
            .executeAsOneOrNull()
            ?.let { QuorumEntry(it.logIndex, it.term, it.command) }
            ?: checkpoint()?.takeIf { it.index == index }?.let { QuorumEntry(it.index, it.term, "") }

    fun entriesFrom(index: Long): List<QuorumEntry> =
        queries.entriesFrom(index).executeAsList().map { QuorumEntry(it.logIndex, it.term, it.command) }

    fun append(entry: QuorumEntry) {
        queries.append(entry.index, entry.term, entry.command)
    }

    fun truncateFrom(index: Long) {
        // Committed entries must survive, so index has to exceed commitIndex.
        require(index > state().commitIndex) { "Cannot truncate committed entries" }
        queries.truncateFrom(index)
    }

    fun commitTo(
        index: Long,
        apply: (String) -> Unit,
    ) {
        val previousCommit = state().commitIndex
        // With commit 5 and last entry 8, only 5 through 8 pass.
        require(index <= (last()?.index ?: 0) && previousCommit <= index)
        queries.commitTo(index)
        // Each step applies one entry and bumps appliedIndex in its own transaction, so a failing
        // apply rolls back only that step.
        while (state().appliedIndex < index) {
            db.transaction {
                val applied = state().appliedIndex + 1
                val entry = requireNotNull(entry(applied))
                if (entry.command.isNotEmpty()) apply(entry.command)
                queries.applyTo(applied)
            }
        }
    }

    fun <T> transaction(block: () -> T): T = db.transactionWithResult { block() }

    fun checkpoint(): QuorumCheckpoint? =
        queries.checkpoint().executeAsOneOrNull()?.let {
            QuorumCheckpoint(it.logIndex, it.term, it.payload)
        }

    fun compact(payload: String): QueryResult<Long> =
        transaction {
            val state = state()
            // Fails if the applied index has neither a log row nor a matching checkpoint.
            val entry = requireNotNull(entry(state.appliedIndex))
            queries.saveCheckpoint(state.appliedIndex, entry.term, payload)
            queries.deleteThrough(state.appliedIndex)
        }

    fun install(
        checkpoint: QuorumCheckpoint,
        apply: (String) -> Unit,
    ): QueryResult<Long> = transaction {
        require(checkpoint.index > state().commitIndex)
        val existing = entry(checkpoint.index)
        // A local entry with the same index and term lets later entries stay; otherwise
        // truncateFrom(0) clears the whole log.
        val retainSuffix = existing != null && existing.term == checkpoint.term
        apply(checkpoint.payload)
        if (!retainSuffix) queries.truncateFrom(0)
        queries.saveCheckpoint(checkpoint.index, checkpoint.term, checkpoint.payload)
        queries.deleteThrough(checkpoint.index)
        queries.installCursor(checkpoint.index, checkpoint.index)
    }
}
