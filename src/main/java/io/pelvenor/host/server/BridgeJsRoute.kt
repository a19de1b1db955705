package io.pelvenor.host.server

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendSource
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.encodeToString

/**
 * Route module: serves `GET /bridge.js`.
 */
fun Route.bridgeJsRoute() {
    get("/bridge.js") {
        val host = call.request.host()
        val port = call.request.port()
        val baseUrl = when (port) {
            -1, 80 -> "http://$host"
            else -> "http://$host:$port"
        }
        // Local mode: the backend is the same host that served this request.
        val backend = BackendConfig(
            apiUrl = "$baseUrl/trpc",
            socketUrl = baseUrl.replaceFirst("http", "ws"),
            source = BackendSource.Local,
            hostHint = baseUrl,
        )
        // bridgeJson omits defaults, so fields left at their default value do not appear in the
        // script.
        val configJson = bridgeJson.encodeToString(backend)
        // Cache-Control: no-store so the script is never served from a cache.
        call.response.headers.append(
            HttpHeaders.CacheControl,
            "no-store",
        )
        call.respondText(buildBridgeScript(configJson), ContentType.Text.JavaScript)
    }
}

/**
 * Builds the bridge script that exposes [configJson] as `window.pelvenorNative`.
 */
fun buildBridgeScript(configJson: String): String {
    // U+2028 / U+2029 are not allowed raw inside JS source in older engines.
    val safe = configJson.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    // A second load does nothing because window.pelvenorNative is already set. getBackendConfig
    // returns a deep copy, so callers cannot change the shared snapshot.
    return """
        (function () {
          if (typeof window === 'undefined') return;
          if (window.pelvenorNative) return;
          var snapshot = $safe;
          window.pelvenorNative = {
            getBackendConfig: function () { return JSON.parse(JSON.stringify(snapshot)); }
          };
          try {
            window.dispatchEvent(new CustomEvent('pelvenor:backend-changed', { detail: snapshot }));
          } catch (_) { /* SSR / no-CustomEvent envs */ }
        })();
    """.trimIndent()
}
