package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/**
 * A device session row, identified by its [tokenHash].
 */
@Serializable
data class RemoteDeviceSession(
    /** Device session id. */
    val id: String,
    /** Device type, e.g. "ios" or "android". */
    val deviceType: String,
    /** Hash of the device's token. */
    val tokenHash: String,
)
