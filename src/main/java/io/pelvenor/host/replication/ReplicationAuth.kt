package io.pelvenor.host.replication

import java.security.MessageDigest

/**
 * Bearer-token validation strategy for the replication receiver.
 */
interface ReplicationAuth {
    /**
     * Returns `true` if the supplied bearer token authenticates,
     * `false` otherwise.
     */
    fun validate(token: String): Boolean
}

private const val HEX_DIGITS = "0123456789abcdef"

/**
 * Compute the lowercase-hex SHA-256 of the supplied token.
 */
fun sha256Hex(token: String): String {
    // A new digest is created on every call, so no MessageDigest instance is ever shared between
    // callers.
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(token.toByteArray(Charsets.UTF_8))
    val out = StringBuilder(digest.size * 2)
    for (b in digest) {
        // Kotlin's Byte is signed, so it is masked to 0..255. For example, byte -1 becomes 255,
        // which appends "ff".
        val v = b.toInt() and 0xFF
        out.append(HEX_DIGITS[v ushr 4])
        out.append(HEX_DIGITS[v and 0x0F])
    }
    return out.toString()
}

/**
 * Only lowercase digits pass, which matches sha256Hex's output. 'A' returns false.
 */
fun Char.isHex(): Boolean =
    (this in '0'..'9') || (this in 'a'..'f')
