package io.pelvenor.host.cloud

import io.pelvenor.host.replay.defaultReplayHttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

// Owns the HttpClient lifecycle: creates it, runs the whole pairing flow and
// closes it again, whatever the outcome.
suspend fun runPairingFlow(
    cloudBaseUrl: String,
    onCode: (String) -> Unit,
    pollIntervalMs: Long = 3_000L,
    overallTimeoutMs: Long = 600_000L,
): PairingFlowResult {
    val client = defaultReplayHttpClient()
    return try {
        val pairing = CloudPairingClient(client, cloudBaseUrl)
        // This request has its own timeout, separate from overallTimeoutMs.
        val codeResult = pairing.requestPairingCode()
        when (codeResult) {
            is CloudPairingClient.CodeResult.HttpError ->
                PairingFlowResult.CloudRejected(codeResult.statusCode)
            CloudPairingClient.CodeResult.IoError ->
                PairingFlowResult.Unreachable
            is CloudPairingClient.CodeResult.Ok -> {
                val code = codeResult.code
                // Runs before polling begins; if it throws, the client is still closed by the
                // finally.
                onCode(code)
                // Poll until the code is activated or expires; a timeout also counts as unreachable.
                withTimeoutOrNull<PairingFlowResult>(overallTimeoutMs) {
                    // overallTimeoutMs bounds polling only; with defaults, quick replies allow
                    // roughly 600,000 / 3,000 = 200 polls.
                    while (true) {
                        when (val r = pairing.pollPairingStatus(code)) {
                            is CloudPairingClient.PollOutcome.Activated ->
                                return@withTimeoutOrNull PairingFlowResult.Activated(r.deviceToken)
                            // An expired code is reported as Unreachable, so callers cannot tell
                            // expiry from a timeout.
                            CloudPairingClient.PollOutcome.Expired ->
                                return@withTimeoutOrNull PairingFlowResult.Unreachable
                            CloudPairingClient.PollOutcome.Pending ->
                                delay(pollIntervalMs)
                        }
                    }
                    // Keeps the block typed as PairingFlowResult; the loop only exits by return.
                    @Suppress("UNREACHABLE_CODE")
                    PairingFlowResult.Unreachable
                } ?: PairingFlowResult.Unreachable
            }
        }
    } finally {
        client.close()
    }
}

/**
 * Typed client for the cloud's `devices.*` tRPC surface. The host calls the cloud's
 * `/trpc/<path>` directly, so this client takes the cloud base URL.
 *
 * No `X-Device-Token` header is sent. Both calls are hand-rolled:
 * `POST /trpc/devices.requestPairingCode` with a JSON body, and
 * `GET /trpc/devices.pairingStatus?input=<url-encoded JSON>`.
 * tRPC wraps every response in `{"result":{"data": <payload>}}`.
 *
 * Both methods are **timeout-bounded** (default [DEFAULT_TIMEOUT_MS]) via
 * `withTimeoutOrNull`, and network failures are **swallowed** into benign outcomes
 * rather than thrown: `requestPairingCode` → [CodeResult.IoError];
 * `pollPairingStatus` → [PollOutcome.Pending] (retried on the next tick rather than
 * treated as a terminal expiry). Malformed or missing `"data"` in an otherwise-200 body
 * is coerced to the safe default rather than thrown. `CancellationException` is
 * rethrown so structured cancellation still works.
 *
 * Trailing-slash tolerance: [cloudBaseUrl] may or may not end in `/`; both resolve to
 * `<base>/trpc/<path>` (normalised internally).
 */
class CloudPairingClient(
    private val client: HttpClient,
    cloudBaseUrl: String,
) {
    private val log = LoggerFactory.getLogger(CloudPairingClient::class.java)

    /** http(s):// URL with no trailing slash. */
    private val baseUrl: String

    /** Outcome of [requestPairingCode]. */
    sealed interface CodeResult {
        /** 200 + a non-null `result.data.code`. */
        data class Ok(
            val code: String,
        ) : CodeResult

        /** A non-200 response (carries the status code). */
        data class HttpError(
            val statusCode: Int,
        ) : CodeResult

        /** Transport failure or malformed/missing body. */
        data object IoError : CodeResult
    }

    /** Outcome of [pollPairingStatus]. */
    sealed interface PollOutcome {
        /** The code hasn't been claimed yet (also the default on any anomaly). */
        data object Pending : PollOutcome

        /** Claimed and activated; carries the device token. */
        data class Activated(
            val deviceToken: String,
        ) : PollOutcome

        /** The code expired before it was claimed. */
        data object Expired : PollOutcome
    }

    /** Validate the base URL is http(s)://. */
    init {
        require(cloudBaseUrl.startsWith("http://") || cloudBaseUrl.startsWith("https://")) {
            "cloudBaseUrl must be http(s)://, got '$cloudBaseUrl'"
        }
        baseUrl = cloudBaseUrl.trimEnd('/')
    }

    /**
     * Mints a one-time pairing [CodeResult]. No token is sent. Every
     * failure is swallowed into a benign [CodeResult] (see the class doc).
     */
    suspend fun requestPairingCode(timeoutMs: Long = DEFAULT_TIMEOUT_MS): CodeResult {
        val url = "$baseUrl/trpc/devices.requestPairingCode"
        return withTimeoutOrNull(timeoutMs) {
            try {
                val response: HttpResponse =
                    client.post(url) {
                        contentType(ContentType.Application.Json)
                        // Wire body is `{"deviceType":"host"}`.
                        setBody(RequestPairingCodeBody(deviceType = "host"))
                    }
                log.info("requestPairingCode http ${response.status.value}")
                if (response.status != HttpStatusCode.OK) {
                    CodeResult.HttpError(response.status.value)
                } else {
                    val body = response.bodyAsText()
                    val envelope =
                        CLIENT_JSON.decodeFromString(
                            TrpcEnvelope.serializer(RequestPairingCodeData.serializer()),
                            body,
                        )
                    val code = envelope.result?.data?.code
                    // A 200 without a code maps to IoError rather than HttpError, the same as a
                    // transport failure.
                    if (code != null) CodeResult.Ok(code) else CodeResult.IoError
                }
            } catch (ce: CancellationException) {
                // Rethrown so the timeout and outer cancellation are not turned into IoError.
                throw ce
            } catch (e: IOException) {
                log.info("requestPairingCode network error: ${e.message ?: e::class.simpleName}")
                CodeResult.IoError
            } catch (e: Exception) {
                log.warn("requestPairingCode unexpected error", e)
                CodeResult.IoError
            }
        } ?: CodeResult.IoError
    }

    /**
     * Polls the claim-state of a previously-issued [code]. No token is sent.
     * Transport/parse failures inside the timeout window yield
     * [PollOutcome.Pending] (retry next tick); a timeout also yields
     * [PollOutcome.Pending].
     */
    suspend fun pollPairingStatus(
        code: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): PollOutcome {
        val inputJson = CLIENT_JSON.encodeToString(PairingStatusInput.serializer(), PairingStatusInput(code))
        // The input is JSON, then URL-encoded: code "AB12" gives
        // input=%7B%22code%22%3A%22AB12%22%7D.
        val url = "$baseUrl/trpc/devices.pairingStatus?input=${inputJson.encodeURLParameter()}"
        val body =
            withTimeoutOrNull(timeoutMs) {
                try {
                    val response: HttpResponse = client.get(url)
                    if (response.status != HttpStatusCode.OK) {
                        log.info("pairingStatus http ${response.status.value}")
                        // A non-200 poll counts as pending and is retried on the next tick rather
                        // than ending the flow.
                        null
                    } else {
                        response.bodyAsText()
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: IOException) {
                    log.info("pairingStatus network error: ${e.message ?: e::class.simpleName}")
                    null
                } catch (e: Exception) {
                    log.warn("pairingStatus unexpected error", e)
                    null
                }
            } ?: return PollOutcome.Pending

        return try {
            val envelope =
                CLIENT_JSON.decodeFromString(
                    TrpcEnvelope.serializer(PairingStatusData.serializer()),
                    body,
                )
            val data = envelope.result?.data
            // No data or an unknown status is read as still pending.
            when (data?.status) {
                "activated" -> {
                    val token = data.deviceToken
                    // An activation without a usable token ends the flow as expired instead of
                    // polling forever.
                    if (token.isNullOrEmpty()) PollOutcome.Expired else PollOutcome.Activated(token)
                }
                "expired" -> PollOutcome.Expired
                else -> PollOutcome.Pending
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // This includes data without a status field, which has no default, so such a reply is
            // polled again.
            log.info("pairingStatus parse error: ${e.message}")
            PollOutcome.Pending
        }
    }

    companion object {
        /** Hard deadline applied to both endpoints via `withTimeoutOrNull`. */
        const val DEFAULT_TIMEOUT_MS: Long = 5_000L

        /** Lenient: unknown keys are ignored. */
        internal val CLIENT_JSON: Json =
            Json {
                ignoreUnknownKeys = true
                // Fields left at their default value are omitted from encoded bodies.
                encodeDefaults = false
            }
    }

    // ---- wire shapes ----

    /** Body for `devices.requestPairingCode`. Field name pinned to the wire (`deviceType`). */
    @Serializable
    private data class RequestPairingCodeBody(
        @SerialName("deviceType") val deviceType: String,
    )

    @Serializable
    private data class PairingStatusInput(
        val code: String,
    )

    @Serializable
    private data class TrpcEnvelope<T>(
        val result: TrpcResult<T>? = null,
    )

    @Serializable
    private data class TrpcResult<T>(
        val data: T? = null,
    )

    @Serializable
    private data class RequestPairingCodeData(
        val code: String? = null,
    )

    @Serializable
    private data class PairingStatusData(
        val status: String,
        val deviceToken: String? = null,
    )
}
