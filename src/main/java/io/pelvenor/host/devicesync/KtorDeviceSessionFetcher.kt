package io.pelvenor.host.devicesync

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * [DeviceSessionFetcher] that reads device sessions from the cloud over its tRPC HTTP API.
 *
 * Request — `GET ${cloudBaseUrl}/trpc/devices.listLocationDeviceTokenHashes`:
 *   - Headers: `Authorization: Bearer <token>`
 *   - The response is decoded as [TrpcSuccessEnvelope]; the sessions are taken
 *     from `result.data`.
 *
 * Failure modes (returns `null`):
 *   - No or empty `bearerToken`          → null
 *   - HTTP non-200                       → null
 *   - `IOException` / other transport    → null
 *   - Body read failure                  → null
 *   - JSON decode failure                → null
 *   - `result.data` absent               → null
 *
 * `cloudBaseUrl` must start with `http://` or `https://`; trailing slashes are removed.
 * [bearerToken] is read once at construction.
 */
class KtorDeviceSessionFetcher(
    private val client: HttpClient,
    cloudBaseUrl: String,
    private val bearerToken: String? = null,
) : DeviceSessionFetcher {
    private val log = LoggerFactory.getLogger(KtorDeviceSessionFetcher::class.java)

    private val baseUrl: String =
        run {
            // A bad scheme fails at construction with IllegalArgumentException, not at fetch time.
            require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
                "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
            }
            cloudBaseUrl.trimEnd('/')
        }

    override suspend fun fetch(): List<RemoteDeviceSession>? {
        // Without a token nothing is requested; every transport/decode failure
        // collapses to a null return.
        val token = bearerToken
        // An empty token is treated like a missing one, and no request is sent.
        if (token.isNullOrEmpty()) {
            log.debug("DeviceSessionFetcher: no bearer token — skipping fetch")
            return null
        }

        val response: HttpResponse =
            try {
                client.get("$baseUrl/trpc/devices.listLocationDeviceTokenHashes") {
                    bearerAuth(token)
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // CancellationException is an Exception, so it is rethrown before the generic
                // catch below; otherwise cancelling the caller's coroutine would be logged as a
                // network failure and return null.
                throw ce
            } catch (ioe: IOException) {
                // The bearer token is never logged.
                val msg = ioe.message ?: ioe::class.simpleName
                log.warn("DeviceSessionFetcher: network error — $msg")
                return null
            } catch (t: Exception) {
                log.warn("DeviceSessionFetcher: fetch error — ${t::class.simpleName}: ${t.message}")
                return null
            }

        // Only exactly 200 is accepted; other 2xx codes such as 204 also yield null.
        if (response.status != HttpStatusCode.OK) {
            log.warn("DeviceSessionFetcher: non-200 response ${response.status.value}")
            return null
        }

        val raw =
            try {
                // Reading the body can still fail after a 200 status, so it has its own catch.
                response.bodyAsText()
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Exception) {
                log.warn("DeviceSessionFetcher: could not read response body — ${t.message}")
                return null
            }

        return try {
            val envelope = CLIENT_JSON.decodeFromString(TrpcSuccessEnvelope.serializer(), raw)
            val data = envelope.result?.data
            if (data == null) {
                // Absent result.data → null, never emptyList.
                log.warn("DeviceSessionFetcher: missing result.data in response")
                null
            } else {
                // An empty list is returned as is, so callers can tell "no sessions" apart from a
                // failed fetch.
                data
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (t: Exception) {
            log.warn("DeviceSessionFetcher: malformed response — ${t.message}")
            null
        }
    }

    companion object {
        // Unknown keys are ignored; defaults are not encoded.
        internal val CLIENT_JSON =
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = false
            }
    }
}
