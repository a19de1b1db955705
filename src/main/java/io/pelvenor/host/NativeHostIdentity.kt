/*
 * Serializable host identity: an id plus the priority used when choosing hosts.
 */
package io.pelvenor.host

import kotlinx.serialization.Serializable

@Serializable
data class NativeHostIdentity(
    val id: String,
    val hostPriority: Int
)
