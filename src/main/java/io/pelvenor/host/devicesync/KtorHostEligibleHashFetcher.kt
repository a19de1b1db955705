package io.pelvenor.host.devicesync

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Fetches the host-eligible token hashes from the Cloud
 * `devices.listHostEligibleTokenHashes` tRPC query.
 *
 * Issues `GET /trpc/devices.listHostEligibleTokenHashes` without query
 * parameters and authenticates via `Authorization: Bearer <token>`.
 *
 * ## Degradation contract
 * Every failure path logs a warning and returns `null`.
 *
 * ## Authentication
 * If [bearerToken] is null or blank, the method returns null immediately
 * with a debug log.
 *
 * ## Response envelope parsing
 * The response body is read as text and decoded with a plain [Json] instance
 * into [HostHashEnvelope]. Expected structure:
 * ```json
 * { "result": { "data": [ { "tokenHash": "..." }, ... ] } }
 * ```
 *
 * Failure branches:
 *   - bearerToken is null or blank → null.
 *   - Network or other request error → null.
 *   - HTTP non-200 → null.
 *   - Body read failure → null.
 *   - Envelope parse failure → null.
 *   - Missing `result.data` → null.
 *   - CancellationException is rethrown, never swallowed.
 *
 * @param client           Ktor [HttpClient] used for the request.
 * @param cloudBaseUrl     Base URL of the Cloud. Must start with `http://`
 *                         or `https://`; trailing slashes are removed.
 * @param bearerToken      The Host Session Token. Null or blank → disabled,
 *                         returns null.
 */
class KtorHostEligibleHashFetcher(
    private val client: HttpClient,
    cloudBaseUrl: String,
    private val bearerToken: String? = null,
) {

    init {
        // Fails construction with IllegalArgumentException rather than failing later on each
        // fetch.
        require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
            "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
        }
    }

    private val log = LoggerFactory.getLogger(KtorHostEligibleHashFetcher::class.java)

    private val baseUrl: String = cloudBaseUrl.trimEnd('/')

    companion object {
        // Plain JSON client for decoding the tRPC response envelope string.
        internal val CLIENT_JSON = Json {
            // Lets extra fields in the envelope or in each entry pass without failing the decode.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }

    suspend fun fetch(): List<String>? {
        val token = bearerToken
        // A whitespace-only token counts as absent, so no request is sent.
        if (token.isNullOrBlank()) {
            log.debug("HostEligibleHashFetcher: no bearer token — skipping fetch")
            return null
        }

        val response = try {
            client.get {
                url("$baseUrl/trpc/devices.listHostEligibleTokenHashes")
                bearerAuth(token)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: IOException) {
            log.warn("HostEligibleHashFetcher: network error — ${ex.message ?: ex::class.simpleName}")
            return null
        } catch (ex: Exception) {
            log.warn("HostEligibleHashFetcher: fetch error — ${ex::class.simpleName}: ${ex.message}")
            return null
        }

        // Only exactly 200 is accepted; any other 2xx status also yields null.
        if (response.status != HttpStatusCode.OK) {
            log.warn("HostEligibleHashFetcher: non-200 response ${response.status.value}")
            return null
        }

        val rawBody = try {
            response.bodyAsText()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            log.warn("HostEligibleHashFetcher: could not read response body — ${ex.message}")
            return null
        }

        return try {
            val envelope = CLIENT_JSON.decodeFromString(HostHashEnvelope.serializer(), rawBody)
            val data = envelope.result?.data
            if (data == null) {
                log.warn("HostEligibleHashFetcher: missing result.data in response")
                // Exits fetch directly. An empty data array is not caught here and yields an empty
                // list, so callers can tell "no hashes" apart from failure (null).
                return null
            }
            // Keeps server order and any duplicate hashes as received.
            data.map { it.tokenHash }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            log.warn("HostEligibleHashFetcher: malformed response — ${ex.message}")
            null
        }
    }
}
