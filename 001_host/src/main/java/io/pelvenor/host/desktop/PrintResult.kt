package io.pelvenor.host.desktop

/**
 * Result of a print request. `reason` is null on success or carries a short
 * key describing why printing failed.
 */
data class PrintResult(
    val ok: Boolean,
    val reason: String? = null,
)
