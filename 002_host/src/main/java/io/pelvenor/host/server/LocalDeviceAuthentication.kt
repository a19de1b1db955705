package io.pelvenor.host.server

import io.pelvenor.host.election.QuorumRuntime
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// HMAC-SHA256 over "purpose:payload", returned as lowercase hex.
private fun authenticateMac(hash: String, purpose: String, payload: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(hash.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val bytes = mac.doFinal("$purpose:$payload".toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}

fun localDeviceProofKey(key: String, clusterId: String, sessionId: String, tokenHash: String): String =
    authenticateMac(key, "local-client", Json.encodeToString(listOf(clusterId, sessionId, tokenHash)))

fun localBackendChallengeSignature(key: String, sessionId: String, clusterId: String, nonce: String, serverNonce: String): String =
    authenticateMac(key, "backend-challenge", Json.encodeToString(listOf(sessionId, clusterId, nonce, serverNonce)))

fun verifyLocalBackendProof(proof: LocalBackendProof, key: String, nonce: String, clusterId: String, allowedHosts: Set<String>): Boolean {
    if (proof.nonce != nonce || proof.clusterId != clusterId || proof.hostId !in allowedHosts) return false
    // The signature is computed over the proof with an empty signature field.
    val expected = authenticateMac(key, "backend-proof", Json.encodeToString(proof.copy(signature = "")))
    return MessageDigest.isEqual(expected.toByteArray(), proof.signature.toByteArray())
}

fun Route.localBackendProofRoute(authentication: LocalDeviceAuthentication, runtime: QuorumRuntime, cloudReachable: () -> Boolean) {
    get("/local-backend/challenge") {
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
