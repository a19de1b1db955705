/*
 * Holds the origin, host identifier and token of a local backend.
 */
package io.pelvenor.host.server

data class LocalBackendDestination(
    val origin: String,
    val hostId: String,
    val token: String,
)
