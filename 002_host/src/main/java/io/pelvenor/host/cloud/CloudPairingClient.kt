package io.pelvenor.host.cloud

import io.pelvenor.host.replay.defaultReplayHttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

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
        val codeResult = pairing.requestPairingCode()
        when (codeResult) {
            is CloudPairingClient.CodeResult.HttpError ->
                PairingFlowResult.CloudRejected(codeResult.statusCode)
            CloudPairingClient.CodeResult.IoError ->
                PairingFlowResult.Unreachable
            is CloudPairingClient.CodeResult.Ok -> {
                val code = codeResult.code
                onCode(code)
                // Poll until the code is activated or expires; a timeout also counts as unreachable.
                withTimeoutOrNull<PairingFlowResult>(overallTimeoutMs) {
                    while (true) {
                        when (val r = pairing.pollPairingStatus(code)) {
                            is CloudPairingClient.PollOutcome.Activated ->
                                return@withTimeoutOrNull PairingFlowResult.Activated(r.deviceToken)
                            CloudPairingClient.PollOutcome.Expired ->
                                return@withTimeoutOrNull PairingFlowResult.Unreachable
                            CloudPairingClient.PollOutcome.Pending ->
                                delay(pollIntervalMs)
                        }
                    }
                    @Suppress("UNREACHABLE_CODE")
                    PairingFlowResult.Unreachable
                } ?: PairingFlowResult.Unreachable
            }
        }
    } finally {
        client.close()
    }
}
