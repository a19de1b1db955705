/*
 * Serializable record holding host and cluster IDs, a nonce, a token and an optional signature.
 */
package io.pelvenor.host.server

import kotlinx.serialization.Serializable

@Serializable
data class LocalBackendProof(
    val hostId: String,
    val clusterId: String,
    val nonce: String,
    val token: String,
    val signature: String = "",
) {
    /**
     * Empty companion lets other code declare extensions on LocalBackendProof.Companion.
     */
    companion object
}
