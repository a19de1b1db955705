package io.pelvenor.host.desktop

import java.util.Base64

/**
 * Session-time candidate validator and per-forward payload validator for the desktop host.
 *
 * - **TCP host:** dotted IPv4 only (IPv6 and bracketed forms are rejected),
 *   leading-zero octets are rejected, `127.0.0.0/8` loopback and
 *   `100.64.0.0/10` CGNAT are rejected; only RFC 1918 private and
 *   link-local (`169.254.0.0/16`) addresses are accepted.
 * - **TCP port:** must be exactly `9100`.
 * - **id length cap:** 256 chars max. Checked BEFORE regex validation to bound
 *   regex input.
 * - **USB id:** `<number>:<number>` format only, each part in 0..255
 *   (e.g. `99999:5678` is rejected).
 * - **Payload:** outer base64 cap AND decoded-bytes cap, each reported with a
 *   `TooLarge` signal.
 */

val VALID_DESKTOP_PRINTER_KINDS = setOf("tcp", "usb")

/** Max accepted `PrinterCandidate.id` length before validation. */
const val PRINTER_ID_MAX_LENGTH: Int = 256

private val USB_ID_REGEX = Regex("^\\d+:\\d+$")

private const val INVALID_HOST = "invalid-host"

fun validateTcpHost(host: String): String? {
    // IPv6 / URL-bracket / scoped forms all contain `:` or `[` — conservative reject.
    if (host.contains(':') || host.contains('[')) return INVALID_HOST

    val parts = host.split(".")
    if (parts.size != 4) return INVALID_HOST

    // Reject leading-zero octets (classic SSRF octal trick: `010.0.0.1` bypasses `starts_with("10.")`).
    for (p in parts) {
        if (p.length > 1 && p[0] == '0') return INVALID_HOST
    }

    // Empty or non-numeric parts become null and are dropped, so the size check below rejects
    // them. Negative values are caught by the range check.
    val octets = parts.mapNotNull { it.toIntOrNull() }
    if (octets.size != 4) return INVALID_HOST
    if (!octets.all { it in 0..255 }) return INVALID_HOST
    val a = octets[0].toUInt()
    val b = octets[1].toUInt()
    val c = octets[2].toUInt()
    val d = octets[3].toUInt()
    val addr = (a shl 24) or (b shl 16) or (c shl 8) or d

    // Loopback 127.0.0.0/8 — all values, not just 127.0.0.1.
    if (a == 127u.toUInt()) return INVALID_HOST

    // CGNAT 100.64.0.0/10.
    if (a == 100u.toUInt() && b in 64u.toUInt()..127u.toUInt()) return INVALID_HOST

    val allowed = RFC1918_RANGES.any { (lo, hi) -> addr in lo..hi }
    return if (allowed) null else INVALID_HOST
}

/** Pre-computed `(start, end)` pairs for RFC 1918 + link-local IPv4 ranges. */
private val RFC1918_RANGES: List<Pair<UInt, UInt>> = listOf(
    Pair(0x0A000000u, 0x0AFFFFFFu), // 10.0.0.0/8
    Pair(0xAC100000u, 0xAC1FFFFFu), // 172.16.0.0/12
    Pair(0xC0A80000u, 0xC0A8FFFFu), // 192.168.0.0/16
    Pair(0xA9FE0000u, 0xA9FEFFFFu), // 169.254.0.0/16 link-local
)

fun validateCandidate(kind: String, id: String, label: String): CandidateCheckResult {
    if (kind !in VALID_DESKTOP_PRINTER_KINDS) return CandidateCheckResult.InvalidKind
    // A length over the cap is rejected before any split or regex work on the id.
    if (id.length > PRINTER_ID_MAX_LENGTH) return CandidateCheckResult.InvalidId
    return when (kind) {
        "tcp" -> validateTcpCandidate(id)
        "usb" -> validateUsbCandidate(id)
        else -> CandidateCheckResult.InvalidKind
    }.let { check ->
        // Inner checks return Ok with an empty label —
        // fill in the caller's kind/id/label on success.
        if (check is CandidateCheckResult.Ok) CandidateCheckResult.Ok(kind, id, label) else check
    }
}

private fun validateTcpCandidate(id: String): CandidateCheckResult {
    val parts = id.split(":")
    if (parts.size != 2) return CandidateCheckResult.InvalidHost
    val host = parts[0]
    val portStr = parts[1]
    val port = portStr.toIntOrNull() ?: return CandidateCheckResult.InvalidPort
    val hostResult = validateTcpHost(host)
    if (hostResult != null) return CandidateCheckResult.InvalidHost
    if (port != 9100) return CandidateCheckResult.InvalidPort
    return CandidateCheckResult.Ok("tcp", id, "")
}

private fun validateUsbCandidate(id: String): CandidateCheckResult {
    if (!USB_ID_REGEX.matches(id)) return CandidateCheckResult.InvalidId
    val colon = id.indexOf(':')
    // Digit runs too long for Int make toIntOrNull return null, so they are rejected here rather
    // than overflowing.
    val vid = id.substring(0, colon).toIntOrNull() ?: return CandidateCheckResult.InvalidId
    val pid = id.substring(colon + 1).toIntOrNull() ?: return CandidateCheckResult.InvalidId
    if (vid !in 0..255 || pid !in 0..255) return CandidateCheckResult.InvalidId
    return CandidateCheckResult.Ok("usb", id, "")
}

fun validatePayload(
    b64: String,
    b64OuterCap: Int = 256_000,
    bytesCap: Int = 65_536,
): PayloadCheckResult {
    // The outer cap is checked before decoding so oversized input is never decoded. 256,000 chars
    // decode to at most 192,000 bytes, so the 65,536-byte cap below is still needed.
    if (b64.length > b64OuterCap) {
        return PayloadCheckResult.TooLarge(
            "payload exceeds outer b64 cap (${b64.length} chars > $b64OuterCap)",
        )
    }
    val bytes = try {
        // The basic decoder throws IllegalArgumentException on any character outside the base64
        // alphabet, including whitespace and line breaks, and on malformed padding.
        Base64.getDecoder().decode(b64)
    } catch (e: IllegalArgumentException) {
        return PayloadCheckResult.Invalid("base64 decode failed: ${e.message}")
    }
    if (bytes.size > bytesCap) {
        return PayloadCheckResult.TooLarge(
            "decoded payload exceeds byte cap (${bytes.size} bytes > $bytesCap)",
        )
    }
    return PayloadCheckResult.Ok(bytes)
}
