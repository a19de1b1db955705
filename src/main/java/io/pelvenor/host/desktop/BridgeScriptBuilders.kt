package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.BackendSource
import io.pelvenor.host.server.bridgeJson
import java.net.URI
import kotlinx.serialization.builtins.serializer

// Bridge-script builders for the desktop (CEF) `window.pelvenorNative` surface.
//
// Pure JS-source builders: each function returns a JS string to be evaluated
// in the hosted page. Values that come from the host are encoded through
// `bridgeJson.encodeToString`; caller-built JSON fragments are embedded as-is
// after `safeForJs`.

/**
 * Neutralise the JS line terminators U+2028 (LINE SEPARATOR) and
 * U+2029 (PARAGRAPH SEPARATOR), which a JSON encoder may leave raw inside
 * string literals. The escaped form is `\u2028`/`\u2029`, which is still
 * valid JSON.
 */
private fun safeForJs(value: String): String =
    value.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

/**
 * Builds the one-time install script for window.pelvenorNative. The script returns early when the
 * bridge already exists, so running it again on the same page never resets its state. Later
 * changes go through __setSnapshot and __setDiscovered, which the dispatch builders below call.
 * printerCandidateJson and printerStatusJson are spliced into an object literal unquoted, so each
 * must already be a valid JSON value. The defaults give a null candidate and an "unknown" status.
 */
internal fun buildInstallSnippet(
    config: BackendConfig,
    printerLabel: String = "",
    printerCandidateJson: String = "null",
    printerStatusJson: String = """{"status":"unknown","at":"1970-01-01T00:00:00Z"}""",
    deviceToken: String? = null,
): String {
    // Inject the full BackendConfig as canonical JSON (bridgeJson),
    // sanitised via `safeForJs` before interpolation.
    val configJson = safeForJs(bridgeJson.encodeToString(BackendConfig.serializer(), config))
    // label encoded via safeForJs + bridgeJson (same sanitization as configJson).
    val labelJson = safeForJs(bridgeJson.encodeToString(String.serializer(), printerLabel))
    // candidateJson is caller-built JSON and is not re-encoded by bridgeJson,
    // so only the line terminators are escaped.
    val candidateSafe = safeForJs(printerCandidateJson)
    // statusJson is caller-built JSON too — same reasoning.
    val statusSafe = safeForJs(printerStatusJson)
    // deviceToken encoded via bridgeJson then safeForJs (same sanitization as configJson).
    val tokenJson = safeForJs(bridgeJson.encodeToString(String.serializer(), deviceToken ?: ""))
    // setDeviceToken: validate → set state → persist via the setDeviceToken query.
    // Only emitted when deviceToken != null.
    val setDeviceTokenMethod = if (deviceToken != null) {
        "getDeviceToken: function () { return state.deviceToken; },\n" +
            "setDeviceToken: function (token) {\n" +
            "  var value = typeof token === 'string' ? token : '';\n" +
            "  if (value.length > 4096 || /[\\u0000-\\u001f\\u007f]/.test(value)) return 'invalid-token';\n" +
            "  state.deviceToken = value;\n" +
            "  window.__pelvenorNativeQuery({request: 'setDeviceToken:' + value, onSuccess: function() {}, onFailure: function() {}});\n" +
            "  return 'ok';\n" +
            "},"
    } else ""
    return """
(function () {
  if (typeof window === 'undefined') return;
  if (window.pelvenorNative) return;
  var state = {
    backend: $configJson,
    deviceToken: $tokenJson,
    label: $labelJson,
    candidate: $candidateSafe,
    status: $statusSafe,
    printing: false,
    printTimeoutId: null,
    discovered: []
  };
  var RFC1918 = [
    [0x0A000000, 0x0AFFFFFF],
    [0xAC100000, 0xAC1FFFFF],
    [0xC0A80000, 0xC0A8FFFF],
    [0xA9FE0000, 0xA9FEFFFF]
  ];
  // Strict decimal-integer parser — rejects trailing/leading junk.
  // parseInt('1x', 10) accepts '1'; /^\d+$/ does not.
  var DIGITS_RE = /^\d+$/;
  function strictInt(s) {
    if (!DIGITS_RE.test(s)) return -1;
    return parseInt(s, 10);
  }
  function validateTcpHost(h) {
    if (!h || h.indexOf(':') >= 0 || h.indexOf('[') >= 0) return 'invalid-host';
    var parts = h.split('.');
    if (parts.length !== 4) return 'invalid-host';
    var octets = parts.map(function(p) {
      if (p.length > 1 && p[0] === '0') return -1;
      var n = strictInt(p);
      return (n < 0 || n > 255) ? -1 : n;
    });
    if (octets.indexOf(-1) >= 0) return 'invalid-host';
    var addr = (octets[0] * 0x1000000 + octets[1] * 0x10000 + octets[2] * 0x100 + octets[3]) >>> 0;
    if (octets[0] === 127) return 'invalid-host';
    if (octets[0] === 100 && octets[1] >= 64 && octets[1] <= 127) return 'invalid-host';
    var allowed = RFC1918.some(function(r) { return addr >= r[0] && addr <= r[1]; });
    if (!allowed) return 'invalid-host';
    return null;
  }
  var USB_ID_RE = /^\d+:\d+$/;
  function validateAndBind(json) {
    var c;
    try { c = JSON.parse(json); } catch (_) { return 'invalid-json'; }
    if (!c || (c.kind !== 'tcp' && c.kind !== 'usb')) return 'invalid-kind';
    if (c.textProfile === undefined) c.textProfile = 'cp858';
    if (c.textProfile !== 'cp858' && c.textProfile !== 'epson-gb18030') return 'invalid-text-profile';
    if (!c.id || typeof c.id !== 'string' || c.id.length > 256) return 'invalid-id';
    if (c.kind === 'usb') {
      // Syntax: two decimal integers separated by colon.
      if (!USB_ID_RE.test(c.id)) return 'invalid-id';
      // Range: libusb busNumber and deviceAddress are unsigned bytes (0..255).
      // Values outside that range can never match a real device. Mirrors Kotlin
      // validateUsbCandidate — keep JS and Kotlin checks in exact parity.
      var usbParts = c.id.split(':');
      var usbBus = strictInt(usbParts[0]);
      var usbAddr = strictInt(usbParts[1]);
      if (usbBus < 0 || usbBus > 255 || usbAddr < 0 || usbAddr > 255) return 'invalid-id';
    } else {
      // tcp: Exact-2-parts semantics: matches Kotlin split(":") requiring exactly 2 parts.
      var idParts = c.id.split(':');
      if (idParts.length !== 2) return 'invalid-host';
      var host = idParts[0];
      // Strict port parse — reject trailing junk (e.g. "9100x").
      var port = strictInt(idParts[1]);
      var hostErr = validateTcpHost(host);
      if (hostErr) return hostErr;
      if (port !== 9100) return 'invalid-port';
    }
    // Snapshot the prior state for rollback if the JVM rejects.
    var prevCandidate = state.candidate;
    var prevLabel = state.label;
    var prevStatus = state.status;
    state.candidate = c;
    state.label = (c.label && c.label.length > 0) ? c.label : c.id;
    state.status = {status: 'unknown', at: new Date().toISOString()};
    window.__pelvenorNativeQuery({
      request: 'persistPrinter:' + json,
      onSuccess: function(result) {
        // JVM returns non-"ok" via success (e.g. "invalid-host") — roll back.
        if (result !== 'ok') {
          state.candidate = prevCandidate;
          state.label = prevLabel;
          state.status = prevStatus;
        }
      },
      onFailure: function() {
        // Network/IPC failure — roll back the optimistic state update.
        state.candidate = prevCandidate;
        state.label = prevLabel;
        state.status = prevStatus;
      }
    });
    return 'ok';
  }
  window.pelvenorNative = {
    getBackendConfig: function () { return JSON.parse(JSON.stringify(state.backend)); },
    $setDeviceTokenMethod
    getPrinterLabel: function () { return state.label; },
    getPrinterCandidate: function () { return state.candidate === null ? 'null' : JSON.stringify(state.candidate); },
    getPrinterStatus: function () { return JSON.stringify(state.status); },
    getNfcCapability: function () { return 'none'; },
    getPrinterCapabilities: function () { return JSON.stringify({bluetooth: false, scan: true}); },
    discoverPrinters: function () { return JSON.stringify(state.discovered); },
    discoverPrintersAll: function () { return JSON.stringify(state.discovered); },
    startMdnsDiscovery: function () { window.__pelvenorNativeQuery({request: 'startMdnsDiscovery', onSuccess: function() {}, onFailure: function() {}}); return 'ok'; },
    stopMdnsDiscovery: function () { window.__pelvenorNativeQuery({request: 'stopMdnsDiscovery', onSuccess: function() {}, onFailure: function() {}}); return 'ok'; },
    openBluetoothSettings: function () { return 'ok'; },
    bindPrinter: function (json) { return validateAndBind(json); },
    clearPrinter: function () {
      state.candidate = null;
      state.label = '';
      state.status = {status: 'unknown', at: new Date().toISOString()};
      window.__pelvenorNativeQuery({request: 'clearPrinter', onSuccess: function() {}, onFailure: function() {}});
      return 'ok';
    },
    // Kiosk-specific (#1897): only native-kiosk's JVM bridge handles this query.
    // native-desk consumes the same snippet but has no requestManagerMenu arm,
    // so a desk call returns 'unknown-method' (swallowed below by onFailure).
    requestManagerMenu: function () {
      window.__pelvenorNativeQuery({ request: 'requestManagerMenu', onSuccess: function () {}, onFailure: function () {} });
      return 'ok';
    },
    printRaw: function (jobId, b64) {
      if (!state.candidate) return 'no-printer';
      if (state.printing) return 'busy';
      state.printing = true;
      // Safety timeout: clear the busy flag after 8 s if no pelvenor:print-result
      // arrives (e.g. the page reloads between enqueue and dispatch).
      if (state.printTimeoutId !== null) clearTimeout(state.printTimeoutId);
      state.printTimeoutId = setTimeout(function() { state.printing = false; state.printTimeoutId = null; }, 8000);
      window.__pelvenorNativeQuery({
        request: 'tcpPrint:' + jobId + ':' + b64,
        onSuccess: function(status) {
          // JVM returns non-"queued" (e.g. busy/no-printer/invalid-payload)
          // via success before dispatching a pelvenor:print-result. Immediately
          // synthesise a failure event so the SPA doesn't wait the 8s timeout.
          if (status !== 'queued') {
            state.printing = false;
            if (state.printTimeoutId !== null) { clearTimeout(state.printTimeoutId); state.printTimeoutId = null; }
            try {
              window.dispatchEvent(new CustomEvent('pelvenor:print-result', {
                detail: {ok: false, reason: status, jobId: jobId, at: new Date().toISOString()}
              }));
            } catch (_) {}
          }
        },
        onFailure: function() { state.printing = false; if (state.printTimeoutId !== null) { clearTimeout(state.printTimeoutId); state.printTimeoutId = null; } }
      });
      return 'queued';
    },
    __setSnapshot: function (s) {
      if (s.backend !== undefined) state.backend = s.backend;
      if (s.label !== undefined) state.label = s.label;
      if (s.candidate !== undefined) state.candidate = s.candidate;
      if (s.status !== undefined) state.status = s.status;
    },
    __setDiscovered: function (arr) {
      // arr is a live JS array passed directly from buildDiscoveredDispatch —
      // NOT a JSON string. Storing via JSON.parse would coerce the array to
      // "[object Object]" and throw, resetting discovered to [].
      state.discovered = Array.isArray(arr) ? arr : [];
    }
  };
  window.addEventListener('pelvenor:print-result', function () {
    state.printing = false;
    if (state.printTimeoutId !== null) { clearTimeout(state.printTimeoutId); state.printTimeoutId = null; }
  });
  try {
    window.dispatchEvent(new CustomEvent('pelvenor:backend-changed', { detail: state.backend }));
  } catch (_) {}
})();
""".trimIndent()
}

/**
 * Pushes a new backend into a live bridge, then fires pelvenor:backend-changed with the same
 * payload. The event fires even when the bridge or __setSnapshot is absent, because only the
 * snapshot call is guarded. Any error is swallowed by the catch.
 */
internal fun buildBackendChangedDispatch(config: BackendConfig): String {
    // Sanitized via safeForJs, like buildInstallSnippet's configJson.
    val payload = safeForJs(bridgeJson.encodeToString(BackendConfig.serializer(), config))
    return "(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setSnapshot)window.pelvenorNative.__setSnapshot({backend:$payload});window.dispatchEvent(new CustomEvent('pelvenor:backend-changed',{detail:$payload}));}catch(_){}})();"
}

/**
 * Produces the event the bridge listens for to clear its busy flag and cancel its 8 s timeout. ok
 * is interpolated through Boolean.toString, so it lands as the JS literal true or false.
 */
internal fun buildPrintResultDispatch(
    jobId: String,
    ok: Boolean,
    reason: String?,
    at: String,
): String {
    // jobId + at encoded via bridgeJson and sanitized via safeForJs.
    // ok is a Boolean literal. A null reason becomes `undefined`;
    // otherwise it is encoded via the same builder path.
    val jobIdJson = safeForJs(bridgeJson.encodeToString(String.serializer(), jobId))
    val atJson = safeForJs(bridgeJson.encodeToString(String.serializer(), at))
    val reasonJs = if (reason != null) {
        safeForJs(bridgeJson.encodeToString(String.serializer(), reason))
    } else {
        "undefined"
    }
    return "(function(){try{window.dispatchEvent(new CustomEvent('pelvenor:print-result',{detail:{ok:$ok,reason:$reasonJs,jobId:$jobIdJson,at:$atJson}}));}catch(_){}})();"
}

/**
 * Build a snapshot-update JS snippet for printer state changes.
 * Partial — only the printer fields are overwritten, backend is preserved.
 *
 * candidateJson and statusJson are JSON strings built by the caller and
 * embedded as-is after safeForJs; the label is encoded through bridgeJson.
 */
internal fun buildPrinterSnapshotUpdate(
    label: String,
    candidateJson: String,
    statusJson: String,
): String {
    // Sanitized via safeForJs, like buildInstallSnippet's configJson.
    val labelJson = safeForJs(bridgeJson.encodeToString(String.serializer(), label))
    // Not re-encoded, so the text must already be a JS value such as null or an object literal. A
    // bare word would be read as a variable name and throw, and the catch would silently drop the
    // whole update.
    val candidateSafe = safeForJs(candidateJson)
    val statusSafe = safeForJs(statusJson)
    // backend stays untouched because __setSnapshot only assigns fields that are not undefined.
    // This snippet fires no event.
    return "(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setSnapshot)" +
        "window.pelvenorNative.__setSnapshot({label:$labelJson,candidate:$candidateSafe,status:$statusSafe});}" +
        "catch(_){}})();"
}

/**
 * Build a JS dispatch snippet that fires `pelvenor:open-printer-setup` on the
 * hosted page.
 */
internal fun buildOpenPrinterSetupDispatch(): String =
    "(function(){try{window.dispatchEvent(new CustomEvent('pelvenor:open-printer-setup'));}catch(_){}})();"

/**
 * Build a JS dispatch snippet that sets `__setDiscovered` on the live
 * bridge object and then fires `pelvenor:mdns-printer-found`.
 */
internal fun buildDiscoveredDispatch(candidatesJson: String): String {
    // Sanitized via safeForJs; candidatesJson is embedded as a JS array literal.
    val safe = safeForJs(candidatesJson)
    // candidatesJson is spliced in as code, so __setDiscovered receives a live array. Anything
    // other than an array makes the bridge store []. The event carries no detail, so listeners
    // read the list back through discoverPrinters().
    return "(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setDiscovered)" +
        "window.pelvenorNative.__setDiscovered($safe);" +
        "window.dispatchEvent(new CustomEvent('pelvenor:mdns-printer-found'));}" +
        "catch(_){}})();"
}
// ─────────────────────────────────────────────────────────────────────────────
// CEF navigation policy
// ─────────────────────────────────────────────────────────────────────────────

/** Effective port (applies scheme defaults when [URI.getPort] is -1). */
private fun effectivePort(uri: URI): Int {
    if (uri.port != -1) return uri.port
    return when (uri.scheme?.lowercase()) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }
}

/**
 * Pure, testable navigation policy predicate.
 *
 * Returns `false` **only** when [url]'s scheme, host, and port all match
 * [allowedOrigin]. Any mismatch (scheme, host, or port) returns `true`
 * to block navigation. A different path on the same origin always returns
 * `false`. Parse failure of either argument returns `true` (fail-closed:
 * can't validate → block).
 */
internal fun isForeignOriginNavigation(url: String, allowedOrigin: String): Boolean {
    // Blank and `about:` URLs (about:blank, about:srcdoc) are treated as
    // intra-origin and not blocked.
    if (url.isBlank() || url.startsWith("about:")) return false
    // The blank and about: check runs before parsing, because those URLs have no host and would
    // otherwise be blocked.
    return try {
        val candidate = URI(url)
        // If allowedOrigin fails to parse or has no host, every navigation except blank and about:
        // is blocked.
        val allowed = URI(allowedOrigin)
        // Require a host on both sides. Opaque URIs (mailto:, data:, etc.)
        // return null for host — block them (fail-closed).
        val candidateHost = candidate.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return true
        val allowedHost = allowed.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return true
        val schemeMatch = candidate.scheme?.lowercase() == allowed.scheme?.lowercase()
        val hostMatch = candidateHost == allowedHost
        val portMatch = effectivePort(candidate) == effectivePort(allowed)
        // Block if ANY component doesn't match (path and query are intentionally
        // ignored — same-origin different-path is still allowed).
        !schemeMatch || !hostMatch || !portMatch
    } catch (_: Exception) {
        // URISyntaxException or any other parse failure → fail-closed: block.
        true
    }
}

/** Cloud-default BackendConfig for a given origin. */
internal fun cloudBackendConfig(apiOrigin: String): BackendConfig =
    BackendConfig(
        apiUrl = "$apiOrigin/trpc",
        socketUrl = apiOrigin.replaceFirst("http", "ws"),
        source = BackendSource.Cloud,
    )

/** Local backend config for [baseUrl]. */
internal fun localBackendConfig(baseUrl: String): BackendConfig =
    BackendConfig(
        apiUrl = "$baseUrl/trpc",
        socketUrl = baseUrl.replaceFirst("http", "ws"),
        source = BackendSource.Local,
        hostHint = baseUrl,
    )
