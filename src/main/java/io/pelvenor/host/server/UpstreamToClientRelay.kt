package io.pelvenor.host.server

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope

/**
 * Relays text frames from the upstream session to the downstream session and
 * closes the downstream session once the upstream stops delivering frames.
 */
internal class UpstreamToClientRelay(
    private val upstream: DefaultClientWebSocketSession,
    private val downstream: DefaultWebSocketServerSession,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            for (frame in upstream.incoming) {
                // Only text frames are relayed. Binary and control frames are dropped.
                if (frame is Frame.Text) {
                    downstream.send(Frame.Text(frame.readText()))
                }
            }
        } finally {
            // Runs also when the loop throws or is cancelled, so the client is never left
            // connected to a dead upstream.
            downstream.close()
        }
    }
}
