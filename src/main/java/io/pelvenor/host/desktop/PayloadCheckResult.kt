package io.pelvenor.host.desktop

/**
 * Outcome of a payload check. On [Ok] the decoded byte array is handed back
 * so the caller doesn't have to decode twice.
 */
sealed class PayloadCheckResult {
    /** Passed every check. [decodedBytes] is the raw payload. */
    data class Ok(val decodedBytes: ByteArray) : PayloadCheckResult()

    /** The payload exceeds the size limit. */
    data class TooLarge(val message: String) : PayloadCheckResult()

    /** The payload could not be accepted. */
    data class Invalid(val message: String) : PayloadCheckResult()
}
