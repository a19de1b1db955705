/*
 * Sends authenticated request-reply messages to other quorum members over HTTP. Before sending an
 * operation, a request greets the member with a "hello" exchange unless that member's current
 * address has already answered one. Each exchange seals an envelope with a fresh nonce and accepts
 * the reply only if it opens and echoes the expected fields. Any failure yields null.
 */
package io.pelvenor.host.election

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class QuorumTransport(
    private val id: String,
    private val authentication: QuorumAuthentication,
    private val address: (String) -> String?,
) : AutoCloseable {
    /**
     * Maps each member to the address that last answered a greeting. A changed address fails the
     * comparison and forces a new greeting.
     */
    private val verifiedAddresses = ConcurrentHashMap<String, String>()
    private val client = HttpClient(CIO) {
        // Redirects are not followed, so a sealed message is posted only to the resolved origin.
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 500
            connectTimeoutMillis = 300
            socketTimeoutMillis = 500
        }
    }

    suspend fun request(member: String, operation: String, payload: String): String? {
        val origin = address(member) ?: return null
        if (verifiedAddresses[member] != origin) {
            val greeted = exchange(origin, member, "hello", "") != null
            if (!greeted) {
                verifiedAddresses.remove(member)
                return null
            }
            verifiedAddresses[member] = origin
        }
        val response = exchange(origin, member, operation, payload)
        // The two-argument remove drops the entry only if it still maps to this origin, so a newer
        // verification stored by a concurrent call survives.
        if (response == null) verifiedAddresses.remove(member, origin)
        return response
    }

    private suspend fun exchange(
        origin: String,
        member: String,
        operation: String,
        payload: String,
    ): String? {
        return try {
            // A new nonce per exchange ties each reply to the request that produced it.
            val nonce = UUID.randomUUID().toString()
            val envelope = QuorumMessage(id, member, nonce, operation, payload)
            val sealed = authentication.seal(envelope)
            val httpResponse = client.post("$origin/quorum") {
                // Large payloads get a longer timeout than the client default.
                if (payload.toByteArray(Charsets.UTF_8).size > 65536) {
                    timeout {
                        requestTimeoutMillis = 5000
                        socketTimeoutMillis = 5000
                    }
                }
                contentType(ContentType.Application.OctetStream)
                header("X-Pelvenor-Quorum", authentication.authorization(envelope, sealed.size))
                setBody(sealed)
            }
            // Any status other than 200 counts as failure.
            if (httpResponse.status.value != 200) return null
            // Read one byte past the limit so an oversized reply can be detected.
            val opened = httpResponse.bodyAsChannel().readRemaining(4096 + 1L).readByteArray()
            if (opened.size > 4096) return null
            val response = authentication.open(opened) ?: return null
            response
                .takeIf {
                    // The nonce check rejects a reply that was captured from an earlier exchange
                    // and sent again.
                    it.sender == member &&
                        it.recipient == id &&
                        it.nonce == nonce &&
                        it.operation == operation
                }?.payload
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of the exchange
            // returning null.
            throw failure
        } catch (_: Exception) {
            null
        }
    }

    override fun close() = client.close()
}
