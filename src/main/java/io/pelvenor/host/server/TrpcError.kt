package io.pelvenor.host.server

/**
 * A tRPC-shaped error: numeric code, message, and originating procedure path.
 *
 * These are rendered as:
 *
 * ```
 * { "error": { "message": ..., "code": -32001, "data": { "code": "UNAUTHORIZED", ... } } }
 * ```
 */
data class TrpcError(
    val code: TrpcCode,
    val message: String,
    val path: String,
)
