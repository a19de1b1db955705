package io.pelvenor.host.cloud

/**
 * Outcome of a single round of the pairing flow.
 *  - [Activated] — pairing succeeded and the cloud issued a device token.
 *  - [Unreachable] — the cloud could not be reached.
 *  - [CloudRejected] — the cloud answered our request with a rejecting
 *    status code, which is kept here.
 */
sealed interface PairingFlowResult {
    data class Activated(
        val deviceToken: String,
    ) : PairingFlowResult

    /**
     * Carries no fields: no response arrived, so there is no status code to keep.
     */
    data object Unreachable : PairingFlowResult

    data class CloudRejected(
        val statusCode: Int,
    ) : PairingFlowResult
}
