/*
 * Holds the backend API and socket URLs, with the source defaulting to Cloud and the optional
 * fields to null.
 */
package io.pelvenor.host

import kotlinx.serialization.Serializable

@Serializable
data class BackendConfig(
    val apiUrl: String,
    val socketUrl: String,
    val source: BackendSource = BackendSource.Cloud,
    val hostHint: String? = null,
    val cloudApiUrl: String? = null,
)
