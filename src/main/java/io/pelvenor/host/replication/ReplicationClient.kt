package io.pelvenor.host.replication

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * ReplicationClient — the replication client that talks to the active host.
 *
 * It does two things against the active host:
 *
 * 1. Subscribe to the **state-delta** stream on the active's WebSocket endpoint,
 *    feeding each decoded [ReplicationEvent] to `onEvent`.
 * 2. Fetch the active's **snapshot** over HTTP via [fetchSnapshot].
 *
 * Exposes ONLY generic stream / snapshot operations. This client CONNECTS
 * outbound to the active host.
 */
class ReplicationClient(
    private val httpClient: HttpClient,
    private val onEvent: suspend (ReplicationEvent) -> Unit,
) {
    private val log = LoggerFactory.getLogger(ReplicationClient::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pumpJob: Job? = null

    /**
     * Opens the outbound WebSocket to [activeHostUrl] (a ws(s):// URL of the
     * active's replication endpoint) and feeds every received event to onEvent.
     * Suspending: it holds the session open until the session ends.
     *
     * The hello frame and malformed frames are skipped, and a failure thrown by
     * onEvent, other than a cancellation, is logged and the loop continues. Any
     * failure from the session is logged and rethrown.
     */
    suspend fun connect(activeHostUrl: String, bearerToken: String? = null) {
        // The require sits outside the try, so a bad scheme throws IllegalArgumentException before
        // any network call and is not logged.
        require(activeHostUrl.startsWith("ws://") || activeHostUrl.startsWith("wss://")) {
            "activeHostUrl must be ws(s)://, got '$activeHostUrl'"
        }
        try {
            httpClient.webSocket({
                url(activeHostUrl)
                // The bearer token must not be logged.
                if (bearerToken != null) headers { append("Authorization", "Bearer $bearerToken") }
            }) {
                for (frame in incoming) {
                    // Binary, ping and close frames are ignored. Only text frames can carry
                    // events.
                    if (frame !is Frame.Text) continue
                    val raw = frame.readText()
                    // Skip the server's hello frame.
                    if (raw == "{\"event\":\"replication:hello\",\"protocol\":\"pelvenor.replication.v1\"}") continue
                    val event = runCatching {
                        CLIENT_JSON.decodeFromString(ReplicationEvent.serializer(), raw)
                    }.getOrElse {
                        log.warn("replication: malformed event, skipping ({})", it.message)
                        // getOrElse is inline, so this `continue` moves straight to the next
                        // frame.
                        continue
                    }
                    runCatching { onEvent(event) }
                        .onFailure {
                            // runCatching also catches cancellation. Rethrowing it keeps the
                            // coroutine cancellable instead of looping on.
                            if (it is CancellationException) throw it
                            log.warn("replication: onEvent threw, continuing", it)
                        }
                }
            }
        } catch (e: Exception) {
            log.info("replication: connection ended ({})", e.message)
            // The failure is rethrown so the caller sees how the session ended. A normal end of
            // the loop throws nothing.
            throw e
        }
    }

    /**
     * Fetches the active's snapshot from [snapshotUrl], or null on any error
     * (failed request, non-OK status or undecodable body).
     */
    suspend fun fetchSnapshot(snapshotUrl: String, bearerToken: String? = null): ReplicationSnapshot? {
        // A bad scheme throws to the caller instead of returning null like the other errors do.
        require(snapshotUrl.startsWith("http://") || snapshotUrl.startsWith("https://")) {
            "snapshotUrl must be http(s)://, got '$snapshotUrl'"
        }
        val response = try {
            httpClient.get {
                url(snapshotUrl)
                // The bearer token must not be logged.
                if (bearerToken != null) bearerAuth(bearerToken)
            }
        } catch (e: Exception) {
            log.info("replication: snapshot fetch failed ({})", e.message)
            return null
        }
        // Only 200 is accepted. Any other status, including other 2xx codes, yields null.
        if (response.status != HttpStatusCode.OK) {
            log.info("replication: snapshot http ${response.status.value}")
            return null
        }
        val body = try {
            response.bodyAsText()
        } catch (e: Exception) {
            log.info("replication: snapshot fetch failed ({})", e.message)
            return null
        }
        return try {
            CLIENT_JSON.decodeFromString(ReplicationSnapshot.serializer(), body)
        } catch (e: Exception) {
            log.info("replication: snapshot fetch failed ({})", e.message)
            null
        }
    }

    /**
     * Cancels the pump job, if any, and the internal coroutine scope.
     */
    fun stop() {
        pumpJob?.cancel()
        pumpJob = null
        scope.cancel()
    }

    companion object {
        /**
         * Tolerant of unknown fields — a newer host sending additional fields
         * must not make decoding throw here. Defaults are not encoded.
         */
        internal val CLIENT_JSON = Json {
            // A newer host's extra fields are dropped rather than failing the decode.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        /** WebSocket keep-alive ping. */
        const val WS_PING_INTERVAL_MS = 20_000L

        /** HTTP connect timeout (milliseconds) — a stalled host must not hang a caller. */
        const val WS_CONNECT_TIMEOUT_MS = 10_000L

        /**
         * A default-configured HttpClient suitable for replication traffic, with
         * WebSocket keep-alive pings and a connect timeout.
         */
        fun defaultClient(): HttpClient = HttpClient {
            install(WebSockets) {
                pingIntervalMillis = WS_PING_INTERVAL_MS
            }
            install(HttpTimeout) {
                // Only the connect phase is bounded. No request timeout is set, so a long-lived
                // WebSocket session is not cut off by one.
                connectTimeoutMillis = WS_CONNECT_TIMEOUT_MS
            }
        }
    }
}
