/*
 * Sends each replay envelope as JSON to the cloud's replay mutation endpoint and turns the reply
 * into an UploadOutcome for the drain loop. upload first checks pairing, then transport errors,
 * then the HTTP status. Only a 200 reaches mapTrpcEnvelope, which decodes the body with the same
 * CLIENT_JSON settings that defaultReplayHttpClient uses for encoding. Anything that is not a
 * definite answer comes back as Transient, which pauses a drain pass; other 4xx statuses and a
 * reported rejectedReason come back as Rejected.
 */
package io.pelvenor.host.replay

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.pelvenor.host.replay.ReplayDrainLoop.UploadOutcome
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Build a Ktor client for replay uploads. Install ContentNegotiation (JSON
 * body), HttpTimeout (request-level), and UserAgent (only when a user agent
 * is given). Default timeout: 15s request, 5s connect, 15s socket.
 */
fun defaultReplayHttpClient(userAgent: String? = null): HttpClient = HttpClient {
    // Requests are encoded with CLIENT_JSON, so envelope fields that still hold their default
    // values are left out of the body.
    install(ContentNegotiation) { json(KtorReplayUploader.CLIENT_JSON) }
    install(HttpTimeout) {
        requestTimeoutMillis = 15_000
        connectTimeoutMillis = 5_000
        socketTimeoutMillis = 15_000
    }
    // With a null userAgent the UserAgent plugin is not installed at all.
    if (userAgent != null) install(UserAgent) { agent = userAgent }
}

class KtorReplayUploader(
    private val client: HttpClient,
    cloudBaseUrl: String,
    private val bearerToken: String? = null,
) : ReplayUploader {

    init {
        require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
            "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
        }
    }

    private val log = LoggerFactory.getLogger(KtorReplayUploader::class.java)
    private val baseUrl = cloudBaseUrl.trimEnd('/')

    override suspend fun upload(envelope: ReplayEnvelope): UploadOutcome {
        // A null or empty token is returned as Transient rather than Rejected, so the drain pauses
        // and no rows are marked rejected.
        if (bearerToken.isNullOrEmpty()) {
            return UploadOutcome.Transient("not paired with cloud")
        }
        val response = try {
            client.post("$baseUrl/trpc/replay.mutation") {
                contentType(ContentType.Application.Json)
                bearerAuth(bearerToken)
                setBody(envelope)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: IOException) {
            // If the exception message is null, the reason falls back to the exception class name.
            return UploadOutcome.Transient("network: ${e.message ?: e::class.simpleName}")
        } catch (e: Exception) {
            // The full exception goes to the log, but the returned reason carries only the class
            // name.
            log.warn("Replay upload failed", e)
            return UploadOutcome.Transient("upload error: ${e::class.simpleName}")
        }
        return when (response.status) {
            // Only 200 reads the body. A status such as 201 or 204 falls to the last else branch
            // and is Transient.
            HttpStatusCode.OK -> mapTrpcEnvelope(response)
            // 408 Request Timeout and 429 Too Many Requests are retryable;
            // treat as transient.
            HttpStatusCode.RequestTimeout,
            HttpStatusCode.TooManyRequests -> UploadOutcome.Transient("http ${response.status.value}")
            else -> if (response.status.value >= 500) {
                // For example, 503 is retried on a later pass.
                UploadOutcome.Transient("http ${response.status.value}")
            } else if (response.status.value in 400..499) {
                // For example, 401 or 404 marks the row rejected, and the drain moves on to the
                // next row.
                UploadOutcome.Rejected("http ${response.status.value}")
            } else {
                // Any other status is bucketed as Transient so the row
                // retries rather than rejecting on ambiguous status.
                UploadOutcome.Transient("http ${response.status.value}")
            }
        }
    }

    private suspend fun mapTrpcEnvelope(response: HttpResponse): UploadOutcome {
        val raw = response.bodyAsText()
        val envelope = try {
            CLIENT_JSON.decodeFromString<TrpcSuccessEnvelope>(raw)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Invalid JSON is Transient. So is a data object that lacks applied, because that
            // field has no default.
            return UploadOutcome.Transient("malformed cloud response: ${e.message}")
        }
        // Structural success-envelope guard: a body of `{}` with HTTP 200
        // must not be taken as applied=true.
        val data = envelope.result?.data
            ?: return UploadOutcome.Transient("missing result.data")
        // Trust the applied/duplicate/rejectedReason fields alone.
        return when {
            // applied=true wins even if rejectedReason is also present.
            data.applied -> UploadOutcome.Applied
            // A duplicate reply is counted as Applied, so the row is marked applied locally.
            data.duplicate == true -> UploadOutcome.Applied
            // This branch is reached only when applied is false and duplicate is not true.
            data.rejectedReason != null -> UploadOutcome.Rejected(data.rejectedReason)
            else -> UploadOutcome.Transient("ambiguous: applied=false without duplicate or rejectedReason")
        }
    }

    @Serializable
    private data class TrpcSuccessEnvelope(
        val result: TrpcResult? = null,
    )

    @Serializable
    private data class TrpcResult(
        val data: ReplayMutationOutput? = null,
    )

    @Serializable
    private data class ReplayMutationOutput(
        val applied: Boolean,
        val duplicate: Boolean? = null,
        val renumberedTo: Int? = null,
        val rejectedReason: String? = null,
    )

    companion object {
        // ignoreUnknownKeys: tolerate fields the cloud adds that this host
        // doesn't know about.
        // encodeDefaults=false: omit defaulted fields from outgoing requests.
        internal val CLIENT_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}
