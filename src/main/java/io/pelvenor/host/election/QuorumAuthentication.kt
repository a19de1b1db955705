/*
 * Signs, encrypts and checks quorum messages using one shared 64-character hex key. Signing and
 * verifying compute an HMAC-SHA256 over the cluster id plus the message's JSON with its signature
 * emptied. seal signs, gzips and AES-GCM encrypts a message, and open reverses those steps,
 * returning null on any failure. authorization and authorizedHeader carry a signed, timestamped
 * copy of a message in a Base64url header, accepting it only when fresh, size-bounded and
 * correctly signed.
 */
package io.pelvenor.host.election

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Limits how much inflate reads, so a small ciphertext cannot expand into unbounded memory.
 */
private const val MAX_INFLATED_BYTES: Int = 32 * 1024 * 1024

/** Authenticates quorum control as well as its peer transport. */
class QuorumAuthentication(
    private val members: Set<String>,
    private val key: String,
    private val clusterId: String = "",
) {
    /**
     * The AES-256 key is a SHA-256 hash of the cluster id and key, so it differs from the raw HMAC
     * key.
     */
    private val encryptionKey = MessageDigest.getInstance("SHA-256")
        .digest("pelvenor-quorum-encryption-v1:$clusterId:$key".toByteArray())
    private val random = SecureRandom()
    /**
     * Needs at least one member and a key of exactly 64 lowercase hex characters.
     */
    init { require(members.isNotEmpty() && key.matches(Regex("[0-9a-f]{64}"))) }

    fun sign(message: QuorumMessage): QuorumMessage = message.copy(signature = signature(message))

    fun seal(message: QuorumMessage): ByteArray {
        // Each seal draws a new random 12-byte IV, since GCM must never reuse an IV under one key.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(encryptionKey, "AES"),
            GCMParameterSpec(128, iv),
        )
        // Output layout is the 12-byte IV, then the ciphertext with its 16-byte tag appended.
        return iv + cipher.doFinal(deflate(Json.encodeToString(sign(message)).toByteArray()))
    }

    fun open(bytes: ByteArray): QuorumMessage? { return try {
        // 28 is 12 IV bytes plus 16 tag bytes, so anything shorter cannot hold a valid message.
        if (bytes.size < 28) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(encryptionKey, "AES"),
            GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
        )
        val plain = cipher.doFinal(bytes.copyOfRange(12, bytes.size)).inflate()
        // Decryption alone is not enough; the sender must be a member and the HMAC must match.
        Json.decodeFromString<QuorumMessage>(plain.decodeToString()).takeIf(::verify)
    } catch (e: Exception) {
        null
    } }

    private fun deflate(plain: ByteArray): ByteArray = ByteArrayOutputStream()
        .let { out ->
            GZIPOutputStream(out).use { it.write(plain) }
            out.toByteArray()
        }

    private fun ByteArray.inflate(): ByteArray =
        GZIPInputStream(ByteArrayInputStream(this)).use { input ->
            val plain = input.readNBytes(MAX_INFLATED_BYTES + 1)
            check(plain.size <= MAX_INFLATED_BYTES) { "Quorum message exceeds its size bound" }
            plain
        }

    /** Creates the Authorization header value for an authenticated quorum request body. */
    fun authorization(message: QuorumMessage, bodyBytes: Int): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The payload becomes the current time in milliseconds, and the signature covers it and
        // bodyBytes, so neither can change undetected.
        val bound = sign(
            message.copy(
                payload = System.currentTimeMillis().toString(),
                bodyBytes = bodyBytes,
            ),
        )
        return encoder.encodeToString(Json.encodeToString(bound).toByteArray())
    }

    /** Accepts a signed, fresh authorization header with a bounded body size and a well-formed nonce. */
    fun authorizedHeader(header: String?): QuorumMessage? { return try {
        if (header == null || header.length > 2048) return null
        val bytes = Base64.getUrlDecoder().decode(header)
        val message = Json.decodeFromString<QuorumMessage>(bytes.decodeToString())
        val issuedAt = message.payload.toLongOrNull()
        // Accepts timestamps up to 30 seconds in the past or future; a non-numeric payload is
        // never fresh.
        val fresh = issuedAt?.let { kotlin.math.abs(System.currentTimeMillis() - it) <= 30_000 } == true
        // bodyBytes must lie between 28 and 8 MiB, and the nonce must be 36 hex or dash
        // characters.
        val bounded = message.bodyBytes in 28..8_388_608 &&
            message.nonce.matches(Regex("[0-9a-f-]{36}"))
        if (fresh && bounded && verify(message)) message else null
    } catch (e: Exception) {
        null
    } }

    fun verify(message: QuorumMessage): Boolean {
        // This runs before signature(), whose require would otherwise throw for a non-member
        // sender.
        if (message.sender !in members || !message.signature.matches(Regex("[0-9a-f]{64}")))
            return false
        // Constant-time comparison of the two hex strings.
        return MessageDigest.isEqual(
            signature(message).toByteArray(),
            message.signature.toByteArray(),
        )
    }

    private fun signature(message: QuorumMessage): String {
        require(message.sender in members)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // The signature field is emptied so that signing and verifying hash the same material.
        val material = "$clusterId:${Json.encodeToString(message.copy(signature = ""))}"
        return mac.doFinal(material.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
