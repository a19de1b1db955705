/*
 * Runs one member of a leader-elected replicated log. It votes and campaigns by term, accepts or
 * sends log entries and checkpoints, and advances the commit point once a majority holds an entry
 * from the current term. Term, vote, log, commit point and checkpoint live in QuorumStore. Role,
 * leader, collected votes, and match and next indexes live in memory, and follow resets them.
 * Callers pair each request builder (campaign, appendFor, snapshotFor) with its record method for
 * the reply, while the receive methods answer peers. Committed commands reach the apply callback
 * through store.commitTo.
 */
package io.pelvenor.host.election

class QuorumNode(
    val id: String,
    members: Set<String>,
    private val store: QuorumStore,
    private val apply: (String) -> Unit,
    private val makeCheckpoint: (() -> String)? = null,
    private val applyCheckpoint: ((String) -> Unit)? = null
) {
    enum class Role { Follower, Candidate, Leader }

    val members = members.toSet()
    var role = Role.Follower
        private set
    var leaderId: String? = null
        private set
    val term: Long get() = store.state().term
    val commitIndex: Long get() = store.state().commitIndex
    /**
     * True only when everything committed has been applied and the entry at the commit index
     * belongs to the current term; a new leader reaches this once its empty entry commits.
     */
    val ready: Boolean get() = store.state().appliedIndex == commitIndex &&
        store.entry(commitIndex)?.term == term
    val checkpointIndex: Long get() = store.checkpoint()?.index ?: 0

    /**
     * Strict majority of the member set, for example 3 of 5 or 3 of 4.
     */
    val majority = this.members.size / 2 + 1
    private val votes = linkedSetOf<String>()
    private val matches = mutableMapOf<String, Long>()
    private val nextIndexes = mutableMapOf<String, Long>()

    init {
        require(id in this.members)
        // Passes the stored commit index and apply to commitTo before the node takes part, so
        // committed entries not yet applied can be applied.
        store.commitTo(commitIndex, apply)
    }

    fun follow(newTerm: Long) {
        require(newTerm >= term)
        // A higher term clears the stored vote so one vote can be cast in it; an equal term keeps
        // the existing vote.
        if (newTerm > term) store.vote(newTerm, null)
        role = Role.Follower
        leaderId = null
        votes.clear()
        matches.clear()
        nextIndexes.clear()
    }

    fun campaign(): VoteRequest {
        // addExact throws on overflow instead of wrapping the term negative.
        store.vote(Math.addExact(term, 1), id)
        role = Role.Candidate
        leaderId = null
        votes.clear()
        votes += id
        val last = store.last()
        val request = VoteRequest(term, id, last?.index ?: 0, last?.term ?: 0)
        // With a single member the majority is 1, so the self-vote makes this node leader at once.
        becomeLeaderIfQuorate()
        return request
    }

    /**
     * Malformed requests and stale terms are refused with the current term, which lets an outdated
     * candidate step down.
     */
    fun receiveVote(request: VoteRequest): VoteReply {
        if (request.term < 1 || request.lastIndex < 0 || request.lastTerm < 0 ||
            request.lastTerm > request.term || request.candidate !in members || request.term < term
        ) return VoteReply(term, granted = false)
        if (request.term > term) follow(request.term)
        val last = store.last()
        // With a local last entry (index 7, term 3), a candidate at (5, term 4) qualifies by its
        // higher term, while one at (6, term 3) fails on index.
        val upToDate = request.lastTerm > (last?.term ?: 0L) ||
            (request.lastTerm == (last?.term ?: 0L) && request.lastIndex >= (last?.index ?: 0))
        // At most one candidate per term; a repeated request from the already chosen candidate
        // gets the same grant.
        val grant = upToDate && (
            store.state().votedFor == null || store.state().votedFor == request.candidate
            )
        if (grant) store.vote(term, request.candidate)
        return VoteReply(term, grant)
    }

    fun recordVote(member: String, campaignTerm: Long, reply: VoteReply) {
        if (member !in members) return
        if (reply.term > term) return follow(reply.term)
        // Comparing campaignTerm drops late replies to an earlier campaign.
        if (role == Role.Candidate && campaignTerm == term && reply.term == term && reply.granted) {
            votes += member
            becomeLeaderIfQuorate()
        }
    }

    private fun becomeLeaderIfQuorate() {
        if (votes.size < majority) return
        role = Role.Leader
        leaderId = id
        matches.clear()
        nextIndexes.clear()
        val next = (store.last()?.index ?: 0) + 1
        (members - id).forEach { nextIndexes[it] = next }
        // advanceCommit only counts entries of the current term, so this empty entry lets
        // earlier-term entries commit with it.
        propose("")
    }

    fun propose(command: String): Long {
        check(command.toByteArray().size <= MAX_PAYLOAD_BYTES) {
            "Local replicated state exceeds the supported size"
        }
        check(role == Role.Leader) { "Host has no elected leadership" }
        // New entries wait until every committed entry has been applied.
        check(store.state().appliedIndex == commitIndex) { "Committed host state has not been applied" }
        val entry = QuorumEntry((store.last()?.index ?: 0) + 1, term, command)
        store.append(entry)
        // The leader counts its own log in the majority.
        matches[id] = entry.index
        advanceCommit()
        return entry.index
    }

    fun appendFor(member: String): AppendRequest {
        check(role == Role.Leader && member in members && member != id)
        val next = requireNotNull(nextIndexes[member])
        // When next is 1 there is no entry 0, so the previous term is sent as 0.
        val before = store.entry(next - 1)
        return AppendRequest(
            term,
            id,
            next - 1,
            before?.term ?: 0,
            store.entriesFrom(next),
            commitIndex
        )
    }

    fun receiveAppend(request: AppendRequest): AppendReply {
        // At most one entry per append is accepted.
        if (request.term < 1 || request.previousIndex < 0 || request.previousTerm < 0 ||
            request.entries.size > 1 ||
            request.leader !in members || request.term < term) {
            return AppendReply(term, false, 0)
        }
        if (request.term > term || role != Role.Follower) follow(request.term)
        leaderId = request.leader
        // Entries below the local checkpoint are gone, so a previous index there cannot be
        // matched.
        if (request.previousIndex < checkpointIndex) return AppendReply(term, false, 0)
        // Index 0 stands for the empty log start, treated as term 0.
        val previous = if (request.previousIndex == 0L) 0L else store.entry(request.previousIndex)?.term
        if (previous != request.previousTerm) return AppendReply(term, false, 0)
        val contiguous = request.entries.withIndex().all { (offset, entry) ->
            entry.index == request.previousIndex + offset + 1 &&
                entry.term in 1..request.term &&
                entry.command.toByteArray().size <= MAX_PAYLOAD_BYTES
        }
        if (!contiguous || request.commitIndex < 0) return AppendReply(term, false, 0)
        store.transaction {
            // A term conflict at an index truncates the log from there before the entry is
            // appended; a matching index and term must carry the identical entry.
            request.entries.forEach { entry ->
                if (store.entry(entry.index)?.term != null && store.entry(entry.index)?.term != entry.term) {
                    store.truncateFrom(entry.index)
                }
                if (store.entry(entry.index) == null) {
                    store.append(entry)
                } else {
                    check(store.entry(entry.index) == entry) {
                        "Conflicting command in one term"
                    }
                }
            }
        }
        val accepted = request.previousIndex + request.entries.size
        // Commits up to the smaller of the leader's commit and the last accepted index, never
        // moving backward: leader commit 10, accepted 8, local commit 5 gives 8.
        store.commitTo(maxOf(minOf(request.commitIndex, accepted), commitIndex), apply)
        return AppendReply(term, true, accepted)
    }

    fun recordAppend(member: String, request: AppendRequest, reply: AppendReply) {
        if (member !in members || member == id) return
        if (reply.term > term) return follow(reply.term)
        if (role != Role.Leader || request.term != term || reply.term != term) return
        val currentNext = nextIndexes[member] ?: return
        // Drops replies to requests that no longer match this member's next index, such as
        // duplicates or stale ones.
        if (request.previousIndex + 1 != currentNext) return
        if (reply.accepted) {
            val accepted = request.previousIndex + request.entries.size
            if (reply.matchIndex != accepted) return
            matches[member] = maxOf(matches[member] ?: 0L, accepted)
            nextIndexes[member] = accepted + 1
            advanceCommit()
        } else {
            // On rejection steps back one index, not below 1: a previous index of 6 makes next 6.
            nextIndexes[member] = maxOf(1L, request.previousIndex)
        }
    }

    private fun advanceCommit() {
        // The element at majority - 1 of the descending list is the highest index a majority
        // holds: matches 9, 7, 4 with majority 2 give 7. Members with no match count as 0.
        val replicated = members.map { member -> matches[member] ?: 0L }.sortedDescending()[majority - 1]
        // Only entries of the current term commit by count.
        val target = if (replicated > commitIndex && store.entry(replicated)?.term == term) {
            replicated
        } else commitIndex
        store.commitTo(target, apply)
    }

    fun compact() {
        // Checkpoints only when a maker exists and at least 32 entries were applied since the last
        // checkpoint.
        if (makeCheckpoint == null || store.state().appliedIndex - checkpointIndex < 32) return
        val payload = makeCheckpoint.invoke()
        check(payload.toByteArray().size <= MAX_PAYLOAD_BYTES) {
            "Local checkpoint exceeds the supported size"
        }
        store.compact(payload)
    }

    fun snapshotFor(member: String): SnapshotRequest? {
        check(role == Role.Leader && member in members && member != id)
        val checkpoint = store.checkpoint() ?: return null
        val next = requireNotNull(nextIndexes[member])
        // A snapshot is needed only when the member's next index falls at or below the checkpoint;
        // otherwise null, and appendFor serves it.
        if (next > checkpoint.index) return null
        return SnapshotRequest(
            term,
            id,
            checkpoint.index,
            checkpoint.term,
            checkpoint.payload
        )
    }

    fun receiveSnapshot(request: SnapshotRequest): AppendReply {
        if (request.leader !in members || request.term < term ||
            request.snapshotTerm !in 1..request.term ||
            request.index < 1 || request.payload.toByteArray().size > MAX_PAYLOAD_BYTES ||
            applyCheckpoint == null
        ) return AppendReply(
            term,
            false,
            0
        )
        if (request.term > term || role != Role.Follower) follow(request.term)
        leaderId = request.leader
        // A checkpoint already covered by the local commit is accepted without installing,
        // reporting its index so the leader can advance.
        if (request.index <= commitIndex) return AppendReply(term, true, request.index)
        store.install(
            QuorumCheckpoint(request.index, request.snapshotTerm, request.payload),
            applyCheckpoint
        )
        return AppendReply(term, true, request.index)
    }

    fun recordSnapshot(member: String, request: SnapshotRequest, reply: AppendReply) {
        if (member !in members || member == id) return
        if (reply.term > term) return follow(reply.term)
        if (role != Role.Leader || request.term != term || reply.term != term) return
        if (!reply.accepted || reply.matchIndex != request.index) return
        matches[member] = maxOf(matches[member] ?: 0L, request.index)
        // Next index never moves backward here.
        nextIndexes[member] = maxOf(requireNotNull(nextIndexes[member]), request.index + 1)
        advanceCommit()
    }

    companion object {
        /**
         * Limit in UTF-8 bytes for commands and checkpoint payloads.
         */
        const val MAX_PAYLOAD_BYTES = 4 * 1024 * 1024
    }
}
