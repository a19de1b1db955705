package io.pelvenor.host.server

import io.pelvenor.host.db.DeviceSession
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.election.QuorumRuntime
import io.pelvenor.host.replication.sha256Hex
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// HMAC-SHA256 over "purpose:payload", returned as lowercase hex.
private fun authenticateMac(hash: String, purpose: String, payload: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(hash.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val bytes = mac.doFinal("$purpose:$payload".toByteArray(Charsets.UTF_8))
    // The mask turns the signed byte into 0..255. Without it, byte -1 would print as "ffffffff"
    // instead of "ff".
    return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}

/**
 * The fields are JSON-encoded as a list, so ["a:b","c"] and ["a","b:c"] produce different MAC
 * input. A plain ":" join would not.
 */
fun localDeviceProofKey(key: String, clusterId: String, sessionId: String, tokenHash: String): String =
    authenticateMac(key, "local-client", Json.encodeToString(listOf(clusterId, sessionId, tokenHash)))

fun localBackendChallengeSignature(key: String, sessionId: String, clusterId: String, nonce: String, serverNonce: String): String =
    authenticateMac(key, "backend-challenge", Json.encodeToString(listOf(sessionId, clusterId, nonce, serverNonce)))

fun verifyLocalBackendProof(proof: LocalBackendProof, key: String, nonce: String, clusterId: String, allowedHosts: Set<String>): Boolean {
    // The plain field checks reject the proof before any MAC is computed.
    if (proof.nonce != nonce || proof.clusterId != clusterId || proof.hostId !in allowedHosts) return false
    // The signature is computed over the proof with an empty signature field.
    val expected = authenticateMac(key, "backend-proof", Json.encodeToString(proof.copy(signature = "")))
    // isEqual compares without stopping at the first differing byte.
    return MessageDigest.isEqual(expected.toByteArray(), proof.signature.toByteArray())
}

fun Route.localBackendProofRoute(authentication: LocalDeviceAuthentication, runtime: QuorumRuntime, cloudReachable: () -> Boolean) {
    get("/local-backend/challenge") {
        // Challenges are only issued while the cloud is unreachable and the quorum runtime reports
        // availability. Otherwise the answer is 503.
        if (cloudReachable() || !runtime.available.value) return@get call.respondText("Host has no majority", status = HttpStatusCode.ServiceUnavailable)
        call.respondText(authentication.challenge())
    }
    get("/local-backend") {
        if (cloudReachable() || !runtime.available.value) return@get call.respondText("Host has no majority", status = HttpStatusCode.ServiceUnavailable)
        val proof = authentication.proof(
            call.request.queryParameters["sessionId"].orEmpty(),
            call.request.queryParameters["nonce"].orEmpty(),
            call.request.queryParameters["signature"].orEmpty(),
            call.request.queryParameters["serverNonce"].orEmpty(),
        ) ?: return@get call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        call.respondText(Json.encodeToString(proof), ContentType.Application.Json)
    }
}

/**
 * Authenticates the devices of this location to the local backend.
 *
 * A device proves that it holds its cloud-issued client proof key, which the cloud derived from
 * the cluster [key] with [localDeviceProofKey]: it signs a one-time server nonce from [challenge],
 * and [proof] answers with a signed [LocalBackendProof] that carries a fresh bearer token for
 * this host. [resolve] maps such a token, or a device's own token, to its device session.
 */
class LocalDeviceAuthentication(
    private val db: HostDatabase,
    private val deviceSessionId: String,
    private val clusterId: String,
    private val key: String,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val random = SecureRandom()
    /**
     * Maps each nonce to its expiry time in epoch milliseconds.
     */
    private val nonces = ConcurrentHashMap<String, Long>()
    /**
     * Maps minted bearer tokens to a session token hash. It lives only in memory, so tokens do not
     * survive a restart.
     */
    private val tokens = ConcurrentHashMap<String, String>()

    /** A one-time server nonce, valid for [NONCE_TTL_MS]. */
    fun challenge(): String {
        val now = nowMs()
        // Expired nonces are pruned on each new challenge, so the map holds only nonces issued
        // within the last 60 s.
        nonces.entries.removeIf { it.value < now }
        return randomToken().also { nonces[it] = now + NONCE_TTL_MS }
    }

    /** Checks the device's signature over the consumed [serverNonce]; null when it does not hold. */
    fun proof(sessionId: String, nonce: String, signature: String, serverNonce: String): LocalBackendProof? {
        // remove, not get. The first attempt consumes the nonce even when it fails, so a nonce
        // cannot be replayed.
        val expiry = nonces.remove(serverNonce) ?: return null
        if (expiry < nowMs() || nonce.isBlank()) return null
        // Loads every session and matches the id in memory. An unknown sessionId yields null.
        val session = db.deviceSessionQueriesQueries.selectAll().executeAsList().firstOrNull { it.id == sessionId }
            ?: return null
        // The key is derived from this device's stored token hash, so a signature made for another
        // session does not verify.
        val derived = localDeviceProofKey(key, clusterId, session.id, session.tokenHash)
        val expected = localBackendChallengeSignature(derived, sessionId, clusterId, nonce, serverNonce)
        if (!MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray())) return null
        val token = randomToken()
        // Storing the hash rather than the session lets resolve use the same findByTokenHash
        // lookup as for a device's own token.
        tokens[token] = session.tokenHash
        // The proof names this host's deviceSessionId, not the caller's. It is signed with the
        // device-derived key so the device can verify it.
        val unsigned = LocalBackendProof(deviceSessionId, clusterId, nonce, token)
        return unsigned.copy(signature = authenticateMac(derived, "backend-proof", Json.encodeToString(unsigned)))
    }

    /** The device session behind a token minted by [proof], or behind the device's own token. */
    fun resolve(token: String): DeviceSession? =
        db.deviceSessionQueriesQueries.findByTokenHash(tokens[token] ?: sha256Hex(token)).executeAsOneOrNull()

    /**
     * 32 random bytes encode to a 43-character unpadded base64url string.
     */
    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private companion object {
        // 60 000 ms, one minute between challenge and proof.
        const val NONCE_TTL_MS = 60_000L
    }
}
