/*
 * Holds the WebSocket connection to wsUrl open until client.connect returns or throws, then closes
 * the event buffer the loop shares.
 */
package io.pelvenor.host.replication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Runs the WebSocket connection until it ends, then closes the event buffer.
 */
internal class PassiveReplicationLoopSocketJob(
    private val buffer: Channel<ReplicationEvent>,
    private val client: ReplicationClient,
    private val wsUrl: String,
    private val loop: PassiveReplicationLoop,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Failures, cancellation included, are only logged and swallowed, so the buffer is still
        // closed.
        runCatching { client.connect(wsUrl, loop.bearerToken) }
            .onFailure { loop.log.info("replication: ws ended ({})", it.message) }
        buffer.close()
    }
}
