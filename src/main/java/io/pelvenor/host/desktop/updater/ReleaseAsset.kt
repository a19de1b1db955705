/*
 * Holds one release asset, decoded from JSON by kotlinx.serialization.
 */
package io.pelvenor.host.desktop.updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "url" fills downloadUrl; selectReleaseAsset matches name by case-insensitive
 * suffix.
 */
@Serializable
data class ReleaseAsset(val name: String, @SerialName("url") val downloadUrl: String)
