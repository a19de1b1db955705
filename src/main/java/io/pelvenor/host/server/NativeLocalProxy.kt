package io.pelvenor.host.server

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.io.readByteArray
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

// Loopback proxy that only serves requests carrying the paired SPA Origin and cloud token.
class NativeLocalProxy(
    private val spaOrigin: String,
    private val cloudToken: () -> String?,
    private val onUpstreamFailure: () -> Unit = {},
) {
    // The generation is the path segment that ties handed-out URLs to one destination, so a new
    // generation makes every older URL fail authorization.
    private data class Selection(val generation: String, val destination: LocalBackendDestination)

    // Volatile because select writes it while request coroutines read it through authorized.
    @Volatile private var selection: Selection? = null
    private var server: EmbeddedServer<*, *>? = null
    // Stays 0 until start reads the bound port, and select builds its URLs from this value.
    private var port = 0
    // Holds the downstream sessions that passed authorization, so select can close them all when
    // the backend changes.
    private val sockets = ConcurrentHashMap.newKeySet<DefaultWebSocketServerSession>()
    private val client = HttpClient(CIO) {
        // An upstream redirect is passed back to the caller as its own status and body rather than
        // followed.
        followRedirects = false
        // Installed so the per-request timeout block in forward takes effect.
        install(HttpTimeout)
        install(WebSockets) { maxFrameSize = 65_536 }
    }

    suspend fun start() {
        // The proxy can be started only while no server is held.
        check(server == null)
        val origin = URI(spaOrigin)
        // The origin must be http or https with no path, because authorized compares it to the
        // Origin header byte for byte.
        require(origin.scheme in setOf("http", "https") && origin.rawPath.isNullOrEmpty())
        val instance = embeddedServer(
            io.ktor.server.cio.CIO,
            port = 0,
            host = "127.0.0.1",
            module = NativeLocalProxyModule(origin, this),
        )
        server = instance
        instance.start(wait = false)
        // Port 0 lets the OS pick a port, and the single connector reports which one it chose.
        port = instance.engine.resolvedConnectors().single().port
    }

    suspend fun select(destination: LocalBackendDestination?): BackendConfig? {
        val previous = selection
        // The same origin and hostId keep the old generation even if the token differs, so
        // existing URLs and sockets keep working with the new token.
        val same = previous != null && destination != null &&
            previous.destination.origin == destination.origin &&
            previous.destination.hostId == destination.hostId
        val next = destination?.let {
            Selection(if (same) requireNotNull(previous).generation else UUID.randomUUID().toString(), it)
        }
        selection = next
        // This also runs for a null destination, so clearing the selection drops every open
        // socket.
        if (!same) for (socket in sockets.toList()) {
            socket.close(CloseReason(CloseReason.Codes.GOING_AWAY, "Backend changed"))
        }
        return next?.let { selected ->
            val base = "127.0.0.1:$port/backend/${selected.generation}"
            BackendConfig(
                "http://$base/trpc",
                "ws://$base",
                BackendSource.Local,
                selected.destination.origin,
            )
        }
    }

    private fun authorized(call: ApplicationCall, token: String?): Selection? {
        val selected = selection ?: return null
        // If no cloud token is available, everything is rejected.
        val paired = cloudToken() ?: return null
        return selected.takeIf {
            call.request.headers["Origin"] == spaOrigin &&
                token != null &&
                MessageDigest.isEqual(paired.toByteArray(), token.toByteArray()) &&
                call.parameters["generation"] == it.generation
        }
    }

    internal suspend fun forward(call: ApplicationCall, method: HttpMethod) {
        val selected = authorized(call, call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")) ?: return call.respondText(
            "Backend unavailable",
            status = HttpStatusCode.ServiceUnavailable,
        )
        val procedure = call.parameters["procedure"].orEmpty()
        // POST may reach any name in QuorumCommands.PROCEDURES. Other methods may reach only the
        // two read procedures.
        val allowed = if (method == HttpMethod.Post) {
            QuorumCommands.PROCEDURES
        } else {
            setOf("queueSnapshot", "ticketByHash")
        }
        if (procedure !in allowed) {
            return call.respondText("Unsupported offline procedure", status = HttpStatusCode.NotFound)
        }
        // Reads one byte past the limit so that an oversized body can be detected. For example, a
        // 70,000-byte body yields 65,537 bytes and gets a 413.
        val body = if (method == HttpMethod.Post) call.receive<ByteReadChannel>().readRemaining(65_537).readByteArray() else null
        if (body != null && body.size > 65_536) {
            return call.respondText("Request too large", status = HttpStatusCode.PayloadTooLarge)
        }
        try {
            // Only "input" query values are re-encoded and sent upstream. When none are present,
            // the "?" is omitted.
            val query = forwardedQuery(call, setOf("input")).let { if (it.isEmpty()) "" else "?$it" }
            val response = client.request("${selected.destination.origin}/trpc/$procedure$query") {
                this.method = method
                bearerAuth(selected.destination.token)
                timeout { requestTimeoutMillis = 2_000; connectTimeoutMillis = 500; socketTimeoutMillis = 2_000 }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
            // A response over 8 MiB trips the check below. That exception falls into the generic
            // catch and becomes a 503.
            val bytes = response.bodyAsChannel().readRemaining(8 * 1024 * 1024 + 1).readByteArray()
            check(bytes.size <= 8 * 1024 * 1024)
            // Rejection statuses trigger the callback but are still relayed with their own body.
            if (response.status.value in UPSTREAM_REJECTIONS) onUpstreamFailure()
            call.respondBytes(
                bytes,
                ContentType.Application.Json,
                response.status,
            )
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a 503 response.
            throw error
        } catch (_: Exception) {
            // Mutations are fail-closed: unknown durability has no speculative success.
            onUpstreamFailure()
            call.respondText("Request outcome is unknown", status = HttpStatusCode.ServiceUnavailable)
        }
    }

    internal suspend fun forwardSocket(downstream: DefaultWebSocketServerSession) = coroutineScope {
        val selected = authorized(downstream.call, extractWsToken(downstream.call).token) ?: run {
            downstream.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Backend unavailable"))
            return@coroutineScope
        }
        // The session is added only after authorization, and the outer finally always removes it.
        sockets += downstream
        try {
            val queueId = downstream.call.parameters["queueId"] ?: return@coroutineScope
            // A queueId that is missing or does not match returns without a close reason. For
            // example, "queue_01" passes, while "a/b" or a 129-character id does not.
            if (!Regex("[A-Za-z0-9_-]{1,128}").matches(queueId)) return@coroutineScope
            val query = forwardedQuery(downstream.call, setOf("role", "ticketHash"))
            // Replacing the first "http" turns http into ws and https into wss.
            val origin = selected.destination.origin.replaceFirst("http", "ws")
            val upstream = client.webSocketSession("$origin/queue/$queueId/ws?$query") {
                bearerAuth(selected.destination.token)
            }
            try {
                val toClient = launch(block = UpstreamToClientRelay(upstream, downstream))
                try {
                    // Only text frames are forwarded upstream. Binary and other frames from the
                    // client are dropped.
                    for (frame in downstream.incoming) {
                        if (frame is Frame.Text) upstream.send(Frame.Text(frame.readText()))
                    }
                } finally {
                    // When the client side ends, the relay is cancelled so that coroutineScope can
                    // return.
                    toClient.cancel()
                    upstream.close()
                }
            } finally {
                upstream.close()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            onUpstreamFailure()
            // Any connect or relay error closes the client with TRY_AGAIN_LATER after notifying
            // the callback.
            downstream.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Host unavailable"))
        } finally {
            sockets -= downstream
        }
    }

    suspend fun stop() {
        select(null)
        // Allows 100 ms grace and at most 1,000 ms in total for the shutdown.
        server?.stop(100, 1_000)
        server = null
        client.close()
    }

    // Repeated keys keep every value. For example, ?input=a&input=b&x=1 with {input} becomes
    // input=a&input=b.
    private fun forwardedQuery(call: ApplicationCall, allowed: Set<String>): String =
        call.request.queryParameters.entries()
            .filter { it.key in allowed }
            .flatMap { (key, values) -> values.map { key to it } }
            .formUrlEncode()

    private companion object {
        // Upstream HTTP statuses that count as a host failure.
        val UPSTREAM_REJECTIONS = setOf(401, 403, 502, 503, 504)
    }
}
