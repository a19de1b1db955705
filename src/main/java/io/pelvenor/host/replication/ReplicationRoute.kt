package io.pelvenor.host.replication

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * WebSocket route — GET /replication.
 *
 * When [auth] is non-null the connecting client MUST present a valid
 * `Authorization: Bearer <token>` header.  Unauthenticated connections are
 * closed immediately with [CloseReason.Codes.VIOLATED_POLICY].
 *
 * On successful authentication the server sends a `replication:hello`
 * handshake frame advertising the protocol version, then streams replication
 * events from the [ReplicationBus] as JSON frames until the client disconnects.
 */
val REPL_JSON = Json { encodeDefaults = false; ignoreUnknownKeys = true }

const val REPLICATION_HELLO =
    """{"event":"replication:hello","protocol":"pelvenor.replication.v1"}"""

fun Route.replicationRoute(bus: ReplicationBus, auth: ReplicationAuth? = null) {
    val log = LoggerFactory.getLogger("io.pelvenor.host.replication.ReplicationRoute")

    webSocket("/replication") {
        // ── Authentication gate ──────────────────────────────────────────────
        if (auth != null) {
            val header = call.request.headers["Authorization"]
            // The prefix "Bearer " is 7 characters, and it is matched case-insensitively, so
            // "bearer abc " yields "abc" after the trim.
            val token  = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                ?.substring(7)?.trim()
            // A missing or blank token is rejected without calling validate.
            if (token.isNullOrBlank() || !auth.validate(token)) {
                log.info("replication: rejected unauthenticated connection")
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                // Returning here means the hello frame is never sent.
                return@webSocket
            }
        }

        // Send capability handshake
        runCatching { outgoing.send(Frame.Text(REPLICATION_HELLO)) }
            .onFailure { close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "send failed")); return@webSocket }

        // Events are pumped in a child coroutine so that this handler can keep draining incoming
        // frames. A failed send is logged and skipped, and the stream goes on.
        val pumpJob = launch {
            bus.subscribe()
                .catch { /* errors end the stream quietly */ }
                .collect { event ->
                    runCatching {
                        outgoing.send(Frame.Text(REPL_JSON.encodeToString(ReplicationEvent.serializer(), event)))
                    }.onFailure { log.debug("replication: send failed for ${event.idempotencyKey}") }
                }
        }
        // Keep the route alive until the client disconnects.
        for (frame in incoming) {
            if (frame is Frame.Close) break
        }
        // This cancels the bus subscription when the client leaves. The loop above ends on a Close
        // frame or when incoming is closed.
        pumpJob.cancel()
    }
}

fun DefaultWebSocketServerSession.touch() {
}
