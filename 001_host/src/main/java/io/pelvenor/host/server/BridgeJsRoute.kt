package io.pelvenor.host.server

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendSource
import io.ktor.http.ContentType
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Serves `/bridge.js` — a tiny script that injects `window.pelvenorNative`
 * and dispatches a `pelvenor:backend-changed` event.
 *
 * The backend is always local: every backend URL points back at this
 * host as `http://<host>[:<port>]`.
 */
internal fun Route.bridgeJsRoute() {
    get("/bridge.js") {
        // Derive backend URLs from the request's Host header so they
        // match whichever port the server actually bound.
        val requestHost = call.request.host()
        val requestPort = call.request.port()
        val baseUrl = if (requestPort == -1 || requestPort == 80) {
            "http://$requestHost"
        } else {
            "http://$requestHost:$requestPort"
        }

        val cfg = BackendConfig(
            kernelUrl = "$baseUrl/trpc",
            restApiUrl = baseUrl,
            source = BackendSource.Local,
            mediaUrl = baseUrl,
        )
        val configJson = bridgeJson.encodeToString(BackendConfig.serializer(), cfg)

        call.response.headers.append("Cache-Control", "no-store")
        call.respondText(
            buildBridgeScript(configJson),
            ContentType.Text.JavaScript,
        )
    }
}

/**
 * Composes the inline JS payload.
 *
 * U+2028 and U+2029 are escaped on the literal source because some JS
 * engines treat them as line terminators inside string literals.
 */
internal fun buildBridgeScript(configJson: String): String {
    val safeJson = configJson
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")
    return """
        (function () {
          if (typeof window === 'undefined') return;
          if (window.pelvenorNative) return;
          var snapshot = $safeJson;
          window.pelvenorNative = {
            getBackendConfig: function () { return JSON.parse(JSON.stringify(snapshot)); }
          };
          try {
            window.dispatchEvent(new CustomEvent('pelvenor:backend-changed', { detail: snapshot }));
          } catch (_) { /* SSR / no-CustomEvent envs */ }
        })();
    """.trimIndent()
}
