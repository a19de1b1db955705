package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.server.bridgeJson
import java.net.URI
import java.util.Locale

/**
 * Escapes U+2028 and U+2029 so serialised strings are safe to embed in
 * JavaScript source.
 */
private fun String.safeForJs(): String =
    replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

internal fun buildInstallSnippet(
    config: BackendConfig,
    printerLabel: String = "",
    printerCandidateJson: String = "null",
    printerStatusJson: String = """{"status":"unknown","at":"1970-01-01T00:00:00Z"}""",
): String {
    val backendJson = bridgeJson.encodeToString(BackendConfig.serializer(), config).safeForJs()
    val labelJson = bridgeJson.encodeToString(kotlinx.serialization.serializer<String>(), printerLabel).safeForJs()
    val candidateSafe = printerCandidateJson.safeForJs()
    val statusSafe = printerStatusJson.safeForJs()
    return """
(function () {
  if (typeof window === 'undefined') return;
  if (window.pelvenorNative) return;
  var state = {
    backend: $backendJson,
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
  var VALID_KINDS = {'tcp': true, 'usb': true};
  var USB_ID_RE = /^\d+:\d+$/;
  function validateAndBind(json) {
    var c;
    try { c = JSON.parse(json); } catch (_) { return 'invalid-json'; }
    if (!c || !VALID_KINDS[c.kind]) return 'invalid-kind';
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

internal fun buildBackendChangedDispatch(config: BackendConfig): String {
    val json = bridgeJson.encodeToString(BackendConfig.serializer(), config).safeForJs()
    return """(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setSnapshot)window.pelvenorNative.__setSnapshot({backend:$json});window.dispatchEvent(new CustomEvent('pelvenor:backend-changed',{detail:$json}));}catch(_){}})();"""
}

internal fun buildPrintResultDispatch(
    jobId: String,
    ok: Boolean,
    reason: String?,
    at: String,
): String {
    val jobIdJson = bridgeJson.encodeToString(kotlinx.serialization.serializer<String>(), jobId).safeForJs()
    val atJson = bridgeJson.encodeToString(kotlinx.serialization.serializer<String>(), at).safeForJs()
    val reasonJs = if (reason != null) {
        bridgeJson.encodeToString(kotlinx.serialization.serializer<String>(), reason).safeForJs()
    } else {
        "undefined"
    }
    return "(function(){try{window.dispatchEvent(new CustomEvent('pelvenor:print-result',{detail:{ok:$ok,reason:$reasonJs,jobId:$jobIdJson,at:$atJson}}));}catch(_){}})();"
}

internal fun buildPrinterSnapshotUpdate(
    label: String,
    candidateJson: String,
    statusJson: String,
): String {
    val labelJson = bridgeJson.encodeToString(kotlinx.serialization.serializer<String>(), label).safeForJs()
    val candidateSafe = candidateJson.safeForJs()
    val statusSafe = statusJson.safeForJs()
    return "(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setSnapshot)window.pelvenorNative.__setSnapshot({label:$labelJson,candidate:$candidateSafe,status:$statusSafe});}catch(_){}})();"
}

internal fun buildOpenPrinterSetupDispatch(): String =
    "(function(){try{window.dispatchEvent(new CustomEvent('pelvenor:open-printer-setup'));}catch(_){}})();"

internal fun buildDiscoveredDispatch(candidatesJson: String): String {
    val safe = candidatesJson.safeForJs()
    return "(function(){try{if(window.pelvenorNative&&window.pelvenorNative.__setDiscovered)window.pelvenorNative.__setDiscovered($safe);window.dispatchEvent(new CustomEvent('pelvenor:mdns-printer-found'));}catch(_){}})();"
}

/**
 * Returns the effective port for a [URI], mapping implicit ports to their well-known values.
 * `http` → 80, `https` → 443. Explicit ports are returned as-is.
 * Falls back to -1 for unknown schemes with no explicit port, so foreign schemes like `ftp`
 * with no explicit port will not match `http`/`https` (which return 80/443).
 */
private fun effectivePort(uri: URI): Int {
    if (uri.port != -1) return uri.port
    return when (uri.scheme?.lowercase(Locale.ROOT)) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }
}

/**
 * Returns true if [url] should be cancelled because its origin does not match [allowedOrigin].
 * Blank and `about:` URLs (including `about:blank`) are allowed. URLs without a host, such as
 * `mailto:`, return true (caller should cancel).
 * Parse failures return true (safe default -- cancel on malformed URLs).
 *
 * Scheme and host comparison is case-insensitive; implicit ports are normalised via
 * [effectivePort] before comparison.
 */
internal fun isForeignOriginNavigation(url: String, allowedOrigin: String): Boolean {
    if (url.isBlank() || url.startsWith("about:")) return false
    return try {
        val target = URI(url)
        val backend = URI(allowedOrigin)
        val targetHost = target.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return true
        val backendHost = backend.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return true
        val schemesMatch = target.scheme?.lowercase(Locale.ROOT) == backend.scheme?.lowercase(Locale.ROOT)
        val hostsMatch = targetHost == backendHost
        val portsMatch = effectivePort(target) == effectivePort(backend)
        !(schemesMatch && hostsMatch && portsMatch)
    } catch (_: Exception) {
        true
    }
}

/**
 * Returns a [io.pelvenor.host.BackendConfig] for the cloud backend at [apiOrigin].
 */
internal fun cloudBackendConfig(apiOrigin: String): io.pelvenor.host.BackendConfig =
    io.pelvenor.host.BackendConfig(
        trpcUrl = "$apiOrigin/trpc",
        apiOrigin = apiOrigin,
        source = io.pelvenor.host.BackendSource.Cloud,
        localBaseUrl = null,
    )

/**
 * Returns a [io.pelvenor.host.BackendConfig] pointing at the local backend at [baseUrl].
 */
internal fun localBackendConfig(baseUrl: String): io.pelvenor.host.BackendConfig =
    io.pelvenor.host.BackendConfig(
        trpcUrl = "$baseUrl/trpc",
        apiOrigin = baseUrl,
        source = io.pelvenor.host.BackendSource.Local,
        localBaseUrl = baseUrl,
    )
