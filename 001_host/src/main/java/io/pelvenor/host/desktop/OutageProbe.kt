package io.pelvenor.host.desktop

import java.net.HttpURLConnection
import java.net.URI

/** Base URL of the host on the local network, probed over plain HTTP. */
const val LAN_HOST_BASE_URL: String = "http://pelvenor-host.local:8787"

/**
 * Best-effort, blocking-IO probe of a URL — returns `true` when the request
 * succeeded with a response code in `[200, 500)`. Any exception (DNS, TCP,
 * SSL, timeout) collapses to `false` so the caller can just branch.
 */
internal fun httpProbe(url: String, timeoutMs: Int): Boolean {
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
