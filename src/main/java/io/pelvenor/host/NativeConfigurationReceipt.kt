/*
 * Serializable record pairing a token hash and cloud origin with a local configuration.
 */
package io.pelvenor.host

import kotlinx.serialization.Serializable

@Serializable
data class NativeConfigurationReceipt(
    val tokenHash: String,
    val cloudOrigin: String,
    val configuration: NativeLocalConfiguration,
)
