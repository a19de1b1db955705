/*
 * Runs one quorum node's election and replication cycle on coroutines and serves the authenticated
 * HTTP endpoint that peers use to reach it. After a single start, a background loop ticks every
 * 100 ms: it checks the election timer, asks peers for votes, launches replication jobs for each
 * peer, then republishes the availability and leader flows. A call to submit proposes an entry and
 * polls until the commit index covers it. Node calls here run under mutex, while proposals lets
 * only one submitter wait at a time. Incoming POSTs pass header and replay checks and a body-size
 * check, are matched against the envelope, and are then dispatched by operation in receive, which
 * signs its reply.
 */
package io.pelvenor.host.election

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlin.reflect.typeOf

/**
 * The default nowMs is monotonic milliseconds taken from nanoTime, and afterApply is a hook that
 * runs before each compaction.
 */
class QuorumRuntime(
    internal val node: QuorumNode,
    private val authentication: QuorumAuthentication,
    internal val transport: QuorumTransport,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val afterApply: () -> Unit = {},
) {
    private val log = LoggerFactory.getLogger(QuorumRuntime::class.java)
    // Guards node, activityAt, electionDelay, acknowledgements, replications and acceptedNonces.
    internal val mutex = Mutex()
    // Lets one submit wait for its commit at a time, and stop takes it so stepping down waits for
    // any such submit to end.
    private val proposals = Mutex()
    // Maps "sender:nonce" to the wall-clock millisecond it was accepted, for replay checks in
    // authorize.
    private val acceptedNonces = mutableMapOf<String, Long>()
    private var loop: Job? = null
    // An election starts once nowMs() - activityAt >= electionDelay, for example activityAt 1000
    // with delay 900 campaigns from 1900 on.
    private var activityAt = nowMs()
    private var electionDelay = nextElectionDelay()
    // Maps each peer to the term and time of its last accepted reply, which publish uses to count
    // a fresh majority.
    private val acknowledgements = mutableMapOf<String, Pair<Long, Long>>()
    // Holds at most one live job per peer, so a slow peer never has overlapping requests.
    private val replications = mutableMapOf<String, Job>()
    private var replicationScope: CoroutineScope? = null

    // Volatile because receive, authorize and submit read it before or outside the mutex.
    @Volatile
    private var stopped = false
    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available
    private val _leader = MutableStateFlow<String?>(null)
    val leader: StateFlow<String?> = _leader

    fun start(scope: CoroutineScope) {
        // Fails with IllegalStateException if already started or already stopped.
        check(loop == null && !stopped)
        replicationScope = scope
        loop = scope.launch {
            while (isActive) {
                try {
                    val campaign =
                        mutex.withLock {
                            // A leader never campaigns, and others campaign only after the
                            // randomized delay passes with no activity.
                            if (
                                node.role != QuorumNode.Role.Leader &&
                                nowMs() - activityAt >= electionDelay
                            ) {
                                // Resetting the timer and redrawing the delay makes a failed
                                // campaign wait a fresh random interval before retrying.
                                activityAt = nowMs()
                                electionDelay = nextElectionDelay()
                                node.campaign()
                            } else {
                                null
                            }
                        }
                    // Runs outside the lock because asking for votes makes network calls.
                    campaign?.let { solicitVotes(it) }
                    replicate()
                    mutex.withLock { publish() }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so stop can end the loop, while other failures only
                    // fence writes and let the next tick retry.
                    throw exception
                } catch (exception: Exception) {
                    _available.value = false
                    log.error("Quorum node failed; writes remain fenced", exception)
                }
                delay(100)
            }
        }
    }

    // prepare receives the term of the proposal, and the return value is the log index that
    // committed, which may take up to 2000 ms.
    suspend fun submit(prepare: (Long) -> String): Long {
        proposals.withLock {
            val proposal =
                mutex.withLock {
                    // Recomputes availability first, so acknowledgements older than 750 ms no
                    // longer count toward the majority.
                    publish()
                    check(_available.value && !stopped) {
                        "Host has no reachable majority"
                    }
                    val term = node.term
                    // The proposal is stored as a pair of term and log index.
                    term to node.propose(prepare(term)).also { applied() }
                }
            val deadline = nowMs() + 2_000
            // Drives replicate itself every 25 ms instead of waiting for the 100 ms loop.
            while (nowMs() < deadline) {
                replicate()
                val committed =
                    mutex.withLock {
                        // A lost leadership or a changed term fails the call, because the entry
                        // may still commit or may be overwritten.
                        check(!stopped && node.role == QuorumNode.Role.Leader && node.term == proposal.first) {
                            "Host leadership changed; mutation outcome is unknown"
                        }
                        node.ready && node.commitIndex >= proposal.second
                    }
                if (committed) {
                    return proposal.second
                }
                delay(25)
            }
            error("Host majority unavailable; mutation outcome is unknown")
        }
    }

    // Sends one request to each member other than this node, and coroutineScope cancels the rest
    // if one throws.
    private suspend fun solicitVotes(request: VoteRequest): List<Unit> = coroutineScope {
        (node.members - node.id)
            .map { peer -> async(block = VoteSolicitation(this@QuorumRuntime, peer, request)) }
            .awaitAll()
    }

    private suspend fun replicate() {
        mutex.withLock {
            // This return leaves replicate, so followers and stopped nodes launch nothing.
            if (stopped || node.role != QuorumNode.Role.Leader) return
            val scope = requireNotNull(replicationScope)
            val term = node.term
            for (peer in node.members - node.id) {
                if (replications[peer]?.isActive == true) continue
                // The LAZY start makes sure the job is stored in replications before its body can
                // run.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        // Passing the term captured here lets the job drop out if leadership or
                        // term changes meanwhile.
                        replicateMember(peer, term)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        log.warn("Quorum peer replication failed", exception)
                    }
                }
                replications[peer] = job
                job.start()
            }
            publish()
        }
    }

    // Sends a snapshot when the node has one for this peer and otherwise an append, after checking
    // leadership again under the lock.
    private suspend fun replicateMember(peer: String, term: Long) {
        val snapshot =
            mutex.withLock {
                if (node.role == QuorumNode.Role.Leader && node.term == term) node.snapshotFor(peer)
                else null
            }
        if (snapshot == null) {
            val request =
                mutex.withLock {
                    if (node.role == QuorumNode.Role.Leader && node.term == term) node.appendFor(peer)
                    else null
                } ?: return
            // A null transport reply ends this attempt quietly, and the next replicate call
            // launches a new job.
            val payload = transport.request(peer, "append", Json.encodeToString(request)) ?: return
            val reply = Json.decodeFromString<AppendReply>(payload)
            mutex.withLock {
                node.recordAppend(peer, request, reply)
                // Only an accepted reply in the same term refreshes the peer's acknowledgement
                // time.
                if (reply.accepted && reply.term == term) acknowledgements[peer] = term to nowMs()
                applied()
                publish()
            }
            return
        }

        val payload =
            transport.request(peer, "snapshot", Json.encodeToString(snapshot)) ?: return
        val reply = Json.decodeFromString<AppendReply>(payload)
        mutex.withLock {
            node.recordSnapshot(peer, snapshot, reply)
            if (reply.accepted && reply.term == term) acknowledgements[peer] = term to nowMs()
            applied()
            publish()
        }
    }

    // Writes are open only for a ready, running leader whose fresh acknowledgements plus itself
    // reach majority, for example two peer acks within 750 ms plus self meets a majority of 3.
    private fun publish() {
        _leader.value = node.leaderId
        _available.value =
            !stopped &&
                node.ready &&
                node.role == QuorumNode.Role.Leader &&
                (acknowledgements.count { it.value.first == node.term && nowMs() - it.value.second < 750 } + 1) >=
                node.majority
    }

    // Returns null for a wrong recipient, a non-member sender, a failed verification, a nonce
    // whose length falls outside 1..128, a sender mismatch or an unknown operation.
    suspend fun receive(message: QuorumMessage): QuorumMessage? {
        if (stopped || message.recipient != node.id || message.sender !in node.members) return null
        if (!authentication.verify(message)) return null
        return mutex.withLock {
            if (stopped || message.nonce.length !in 1..128) return null
            val payload =
                when (message.operation) {
                    "append" -> {
                        // Malformed JSON throws SerializationException, an
                        // IllegalArgumentException, which the route turns into 400.
                        val request = Json.decodeFromString<AppendRequest>(message.payload)
                        if (request.leader != message.sender) return null
                        // Measured before receiveAppend, which may raise node.term, so only
                        // requests from the current or a newer term reset the timer.
                        val current = request.term >= node.term
                        node.receiveAppend(request).also {
                            if (current) {
                                activityAt = nowMs()
                            }
                            applied()
                        }.let { Json.encodeToString(it) }
                    }

                    "vote" -> {
                        val request = Json.decodeFromString<VoteRequest>(message.payload)
                        if (request.candidate != message.sender) return null
                        // Granting a vote defers this node's own election.
                        node.receiveVote(request).also { if (it.granted) activityAt = nowMs() }
                            .let { Json.encodeToString(it) }
                    }

                    "hello" -> Json.encodeToString(node.term)

                    "snapshot" -> {
                        val request = Json.decodeFromString<SnapshotRequest>(message.payload)
                        if (request.leader != message.sender) return null
                        val current = request.term >= node.term
                        node.receiveSnapshot(request).also {
                            if (current) {
                                activityAt = nowMs()
                            }
                            applied()
                        }.let { Json.encodeToString(it) }
                    }

                    else -> return null
                }
            publish()
            // The reply keeps the nonce and operation and swaps sender and recipient.
            authentication.sign(QuorumMessage(node.id, message.sender, message.nonce, message.operation, payload))
        }
    }

    suspend fun authorize(header: String?): QuorumMessage? {
        val message = authentication.authorizedHeader(header) ?: return null
        if (stopped || message.recipient != node.id || message.sender !in node.members) return null
        return mutex.withLock {
            // Nonce ages use wall-clock time rather than nowMs.
            val current = System.currentTimeMillis()
            acceptedNonces.entries.removeIf { current - it.value > 60_000 }
            val key = "${message.sender}:${message.nonce}"
            // A repeated sender and nonce is rejected, and once 4096 entries stay live every new
            // request is refused until older ones expire after 60 s.
            if (key in acceptedNonces || acceptedNonces.size >= 4_096) return null
            acceptedNonces[key] = current
            // A body over 65536 bytes from the known leader pushes the timer 5000 ms into the
            // future, so reading it cannot start an election.
            if (message.sender == node.leaderId && message.bodyBytes > 65_536 && message.operation in setOf("snapshot", "append")) {
                activityAt = nowMs() + 5_000
            }
            message
        }
    }

    fun open(bytes: ByteArray) = authentication.open(bytes)
    fun seal(message: QuorumMessage) = authentication.seal(message)

    // Fences availability first, then stops the loop and replication jobs, steps down and closes
    // the transport.
    suspend fun stop() {
        stopped = true
        _available.value = false
        loop?.cancelAndJoin()
        loop = null
        // Jobs are copied under the lock but joined outside it, since they need mutex to finish.
        mutex.withLock { replications.values.toList() }.forEach { it.cancelAndJoin() }
        proposals.withLock { mutex.withLock { node.follow(node.term) } }
        transport.close()
    }

    // The upper bound is exclusive, so delays range over 800..1600 ms.
    private fun nextElectionDelay() = Random.nextLong(800, 1_601)

    // Runs after each node change that can apply entries: the hook first, then compaction.
    internal fun applied() {
        afterApply()
        node.compact()
    }
}

internal fun Route.quorumRoute(runtime: QuorumRuntime) {
    post("/quorum") {
        // The header is authorized before any body is read, which also records its nonce.
        val authorized = runtime.authorize(call.request.headers["X-Pelvenor-Quorum"])
            ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // Read one byte past the declared size so an oversized body is detected.
        val body = channel.readRemaining(authorized.bodyBytes + 1L).readByteArray()
        // A body shorter than declared is refused with the same 413 as a longer one.
        if (body.size != authorized.bodyBytes) {
            return@post call.respondText("Request too large", status = HttpStatusCode.PayloadTooLarge)
        }
        val message = runtime.open(body)
        // The sealed envelope must name the same sender, recipient, nonce and operation as the
        // authorized header.
        if (
            message == null ||
            message.sender != authorized.sender ||
            message.recipient != authorized.recipient ||
            message.nonce != authorized.nonce ||
            message.operation != authorized.operation
        ) {
            call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return@post
        }
        val reply = try {
            runtime.receive(message)
        } catch (_: IllegalArgumentException) {
            call.respondText("Invalid request", status = HttpStatusCode.BadRequest)
            return@post
        }
            ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        // The signed reply is sealed and sent back as raw bytes.
        val sealed = runtime.seal(reply)
        call.respondBytes(sealed, ContentType.Application.OctetStream)
    }
}
