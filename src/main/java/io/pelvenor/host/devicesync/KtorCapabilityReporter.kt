package io.pelvenor.host.devicesync

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Real [CapabilityReporter] that POSTs a `devices.reportCapabilities` tRPC mutation to the
 * cloud API. Error-isolated: ANY failure (missing token, network error, non-200,
 * malformed response) is swallowed and logged so a capability report can NEVER break device
 * discovery.
 *
 * The request body is the `ReportCapabilitiesInput` JSON; the response is decoded as a
 * `ReportCapEnvelope` and `result.data.recorded` is returned.
 *
 * @param cloudBaseUrl http(s):// base URL of the cloud API; trailing slashes are trimmed.
 * @param bearerToken Bearer token for the paired user.
 * @param client Shared Ktor [HttpClient].
 */
class KtorCapabilityReporter(
    private val client: HttpClient,
    cloudBaseUrl: String,
    private val bearerToken: String? = null,
) : CapabilityReporter {

    private val log = LoggerFactory.getLogger(KtorCapabilityReporter::class.java)
    private val baseUrl: String

    init {
        // Rejected at construction with IllegalArgumentException, so a bad URL never reaches the
        // request path.
        require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
            "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
        }
        baseUrl = cloudBaseUrl.trimEnd('/')
    }

    override suspend fun report(input: ReportCapabilitiesInput): Int? {
        val token = bearerToken
        // Paired-user-only mutation: without a token we have no user and must not attempt a request.
        if (token.isNullOrEmpty()) {
            log.debug("CapabilityReporter: no bearer token — skipping report")
            return null
        }
        val response = try {
            client.post("$baseUrl/trpc/devices.reportCapabilities") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                // Encoded here with CLIENT_JSON, so encodeDefaults=false shapes the body rather
                // than the client's own serializer.
                setBody(CLIENT_JSON.encodeToString(ReportCapabilitiesInput.serializer(), input))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            log.warn("CapabilityReporter: network error — ${e.message ?: e::class.simpleName}")
            return null
        } catch (e: Exception) {
            log.warn("CapabilityReporter: report error — ${e::class.simpleName}: ${e.message}")
            return null
        }
        // Only exactly 200 counts; any other status, even another 2xx, yields null.
        if (response.status != HttpStatusCode.OK) {
            log.warn("CapabilityReporter: non-200 response ${response.status.value}")
            return null
        }
        val raw = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("CapabilityReporter: could not read response body — ${e.message}")
            return null
        }
        return try {
            val envelope = CLIENT_JSON.decodeFromString(ReportCapEnvelope.serializer(), raw)
            // A missing result, data or recorded gives null, the same as any other failure.
            envelope.result?.data?.recorded ?: run {
                log.warn("CapabilityReporter: missing result.data.recorded in response")
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("CapabilityReporter: malformed response — ${e.message}")
            null
        }
    }

    companion object {
        // ignoreUnknownKeys lets the cloud evolve response fields without breaking the host.
        // encodeDefaults=false keeps fields that hold their default values out of the request body.
        internal val CLIENT_JSON = Json {
            // Returns the recorded count, or null whenever the report could not be confirmed.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}
