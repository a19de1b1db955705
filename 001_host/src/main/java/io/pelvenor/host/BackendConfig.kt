package io.pelvenor.host

import kotlinx.serialization.Serializable

@Serializable
data class BackendConfig(
    /** REST base URL of the backend. */
    val apiUrl: String,

    /** Socket URL of the backend. */
    val socketUrl: String,

    val source: BackendSource = BackendSource.Cloud,

    /** Optional hostname hint for the backend; null when not given. */
    val hostHint: String? = null,
)
