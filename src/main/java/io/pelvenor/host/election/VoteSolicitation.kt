/*
 * Sends one vote request to one member as a coroutine task, decodes the reply and records it on
 * the node, then calls runtime.applied. Both steps run under the runtime mutex, serializing node
 * changes with other runtime work.
 */
package io.pelvenor.host.election

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class VoteSolicitation(
    private val runtime: QuorumRuntime,
    private val member: String,
    private val request: VoteRequest
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No reply from the member means no vote to record
        val payload = runtime.transport.request(member, "vote", Json.encodeToString(request))
            ?: return
        val reply = Json.decodeFromString<VoteReply>(payload)
        runtime.mutex.withLock {
            runtime.node.recordVote(member, request.term, reply)
            runtime.applied()
        }
    }
}
