package io.pelvenor.host.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import io.pelvenor.host.replay.defaultReplayHttpClient

/**
 * Outbound tRPC client for the cloud-side `devices.self` procedure.
 *
 * Timeout-bounded, fault-tolerant `null` on any failure, Bearer-token
 * auth. `devices.self` takes no input; the bearer token is stamped on
 * the GET request directly.
 *
 * **Failure modes:**
 *
 * - Network error / DNS / connection refused      → return null
 * - HTTP error (4xx / 5xx)                        → return null
 * - tRPC error envelope (e.g. UNAUTHORIZED)       → return null
 * - Timeout                                       → return null
 *
 * Constructor `require`s the cloud base URL is HTTP/HTTPS so a
 * misconfigured base URL fails at construction.
 */
public class CloudDeviceClient(
    private val client: HttpClient,
    cloudBaseUrl: String,
) {
    private val log = LoggerFactory.getLogger(CloudDeviceClient::class.java)
    private val baseUrl: String = run {
        require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
            "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
        }
        cloudBaseUrl.trimEnd('/')
    }

    /**
     * Verifies the bearer token with the cloud (`devices.self` GET)
     * and returns the [DeviceSelfInfo] it points at, or null on any
     * unverifiable failure.
     */
    public suspend fun fetchSelf(
        bearerToken: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): DeviceSelfInfo? {
        val url = "$baseUrl/trpc/devices.self"
        val raw = withTimeoutOrNull(timeoutMs) {
            try {
                val response = client.get(url) {
                    bearerAuth(bearerToken)
                }
                if (response.status != HttpStatusCode.OK) {
                    log.info("devices.self returned http " + response.status.value)
                    // Leaves only the timeout block, so a non-200 ends in null just as a timeout
                    // does.
                    return@withTimeoutOrNull null
                }
                response.bodyAsText()
            } catch (ce: CancellationException) {
                // Cancellation, including the timeout's own, is rethrown before the generic catch
                // could swallow it.
                throw ce
            } catch (e: IOException) {
                val msg = e.message ?: e::class.simpleName
                log.info("devices.self network error: " + msg)
                null
            } catch (e: Exception) {
                log.warn("devices.self unexpected error", e)
                null
            }
        } ?: return null

        // Decoding runs outside the timeout; a missing result or data yields null rather than an
        // error.
        return try {
            val envelope = CLIENT_JSON.decodeFromString(TrpcSuccessEnvelope.serializer(), raw)
            envelope.result?.data
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            log.info("devices.self parse error: " + e.message)
            null
        }
    }

    // ---- Wire shapes ------------------------------------------------------
    //
    // tRPC success envelope: `{ result: { data: ... } }`.

    @Serializable
    private data class TrpcSuccessEnvelope(
        val result: TrpcResult? = null,
    )

    @Serializable
    private data class TrpcResult(
        val data: DeviceSelfInfo? = null,
    )

    public companion object {
        public const val DEFAULT_TIMEOUT_MS: Long = 5_000

        internal val CLIENT_JSON: Json = Json {
            // Extra fields in the cloud's reply are ignored instead of failing the decode.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}

/**
 * Fetch the host's current priority from Cloud.
 * Returns null when no self info comes back or it carries no priority.
 * The HTTP client is always closed before returning.
 */
suspend fun fetchHostPriority(
    cloudBaseUrl: String,
    bearerToken: String,
    timeoutMs: Long = 5_000,
): Int? {
    // A fresh client per call; the finally closes it even when the constructor's URL check throws
    // or the call is cancelled.
    val http = defaultReplayHttpClient()
    return try {
        val client = CloudDeviceClient(http, cloudBaseUrl)
        client.fetchSelf(bearerToken, timeoutMs)?.hostPriority
    } finally {
        http.close()
    }
}
