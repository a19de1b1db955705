package io.pelvenor.host.cloud

import io.pelvenor.host.replay.defaultReplayHttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * End-to-end result from a full pairing flow.
 */
sealed class PairingFlowResult {
    /** Pairing completed; Cloud issued [deviceToken]. */
    data class Activated(val deviceToken: String) : PairingFlowResult()

    /** The pairing code expired, the flow timed out, or Cloud could not be reached. */
    object Unreachable : PairingFlowResult()

    /** Cloud rejected the code request with an HTTP error status. */
    data class CloudRejected(val status: Int) : PairingFlowResult()
}

/**
 * Run the full pairing sequence. [onCode] fires once when the pairing code
 * is ready. Polling continues until Activated / Expired / [overallTimeoutMs]
 * elapses. An IO failure on the code request or a timeout rolls into
 * [PairingFlowResult.Unreachable].
 */
suspend fun runPairingFlow(
    cloudBaseUrl: String,
    onCode: (String) -> Unit,
    pollIntervalMs: Long = 3_000,
    overallTimeoutMs: Long = 10 * 60_000,
): PairingFlowResult {
    val http = defaultReplayHttpClient()
    try {
        val client = CloudPairingClient(http, cloudBaseUrl)
        val code = client.requestPairingCode()
        when (code) {
            is CloudPairingClient.CodeResult.Ok -> {
                onCode(code.code)
                return withTimeoutOrNull(overallTimeoutMs) {
                    while (true) {
                        when (val status = client.pollPairingStatus(code.code)) {
                            is CloudPairingClient.PollOutcome.Activated ->
                                return@withTimeoutOrNull PairingFlowResult.Activated(status.deviceToken)
                            CloudPairingClient.PollOutcome.Expired ->
                                return@withTimeoutOrNull PairingFlowResult.Unreachable
                            CloudPairingClient.PollOutcome.Pending -> {
                                delay(pollIntervalMs)
                            }
                        }
                    }
                    @Suppress("UNREACHABLE_CODE")
                    null
                } ?: PairingFlowResult.Unreachable
            }
            is CloudPairingClient.CodeResult.HttpError ->
                return PairingFlowResult.CloudRejected(code.statusCode)
            CloudPairingClient.CodeResult.IoError ->
                return PairingFlowResult.Unreachable
        }
    } finally {
        http.close()
    }
}
