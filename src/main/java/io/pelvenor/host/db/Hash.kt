/*
 * Produces random ticket hashes: 16 secure random bytes, encoded as unpadded URL-safe Base64 of 22
 * characters.
 */
package io.pelvenor.host.db

import java.security.SecureRandom
import java.util.Base64

private val rng = SecureRandom()

fun generateTicketHash(): String {
    val bytes = ByteArray(16)
    rng.nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
