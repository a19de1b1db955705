package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.NativeBackendRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.net.URI

/**
 * Starts the native backend at most once and stops it on request.
 */
class OutageProbe(private val scope: CoroutineScope, private val runtime: NativeBackendRuntime) {
    private val log = LoggerFactory.getLogger(OutageProbe::class.java)
    val config: StateFlow<BackendConfig> = runtime.config
    private val started = AtomicBoolean(false)
    private var task: Job? = null

    fun start() {
        // started is never reset, so calling start again after stop does nothing.
        if (!started.compareAndSet(false, true)) return
        task = scope.launch {
            // Cancellation is rethrown so the job ends as cancelled. Any other startup failure
            // stops the runtime and is logged, not propagated.
            try { runtime.start(scope) } catch (error: CancellationException) { throw error } catch (error: Exception) { runtime.stop(); log.error("Native backend startup failed", error) }
        }
    }

    suspend fun stop() {
        task?.cancelAndJoin()
        task = null
        // Runs even when start was never called or the task already ended.
        runtime.stop()
    }
}

/** Base URL of the host on the local network, probed over plain HTTP. */
const val LAN_HOST_BASE_URL: String = "http://pelvenor-host.local:8787"

/**
 * Best-effort, blocking-IO probe of a URL — returns `true` when the request
 * succeeded with a response code in `[200, 500)`. Any exception (DNS, TCP,
 * SSL, timeout) collapses to `false` so the caller can just branch.
 */
internal fun httpProbe(url: String, timeoutMs: Int): Boolean {
    // A 4xx response still counts as reachable: 404 gives true, while 503 gives false.
    return try {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        val code = conn.responseCode
        conn.disconnect()
        code in 200..499
    } catch (_: Exception) {
        false
    }
}
