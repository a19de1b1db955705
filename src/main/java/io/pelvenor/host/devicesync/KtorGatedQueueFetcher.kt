/*
 * Asks the cloud for the ids of gated queues with one authenticated GET and unwraps `result.data`
 * from the tRPC envelope. No token, a non-200 status, a body that does not decode and any network
 * error are each logged where they happen and turned into null, so callers get either a list or
 * null.
 */
package io.pelvenor.host.devicesync

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * [GatedQueueFetcher] over the cloud's tRPC API: `GET ${cloudBaseUrl}/trpc/queues.listGated`
 * with the device's bearer token. Every failure, or a missing token, yields null.
 */
class KtorGatedQueueFetcher(
    private val client: HttpClient,
    cloudBaseUrl: String,
    private val bearerToken: String? = null,
) : GatedQueueFetcher {
    private val log = LoggerFactory.getLogger(KtorGatedQueueFetcher::class.java)
    private val baseUrl = cloudBaseUrl.trimEnd('/')

    override suspend fun fetch(): List<String>? {
        // A null or empty token returns null before any request is made.
        val token = bearerToken?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val response = client.get("$baseUrl/trpc/$PROCEDURE") { bearerAuth(token) }
            if (response.status != HttpStatusCode.OK) {
                log.warn("GatedQueueFetcher: non-200 response ${response.status.value}")
                null
            } else {
                // A decoded envelope with no result or no data also yields null. A body that fails
                // to decode goes to the generic catch below.
                CLIENT_JSON.decodeFromString(GatedEnvelope.serializer(), response.bodyAsText()).result?.data
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as an
            // ordinary null result.
            throw e
        } catch (e: Exception) {
            log.warn("GatedQueueFetcher: fetch error — ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    companion object {
        /** The cloud procedure that lists the gated queue ids. */
        const val PROCEDURE = "queues.listGated"
        /**
         * Unknown keys are ignored so that extra fields in the cloud's envelope do not break
         * decoding.
         */
        private val CLIENT_JSON = Json { ignoreUnknownKeys = true }
    }
}
