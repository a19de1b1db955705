package io.pelvenor.host.cloud

import kotlinx.serialization.Serializable

/**
 * Minimal device self-info subset the host cares about:
 * the device id it was given and the host priority Cloud assigned.
 */
@Serializable
data class DeviceSelfInfo(
    val id: String? = null,
    val hostPriority: Int? = null,
)
