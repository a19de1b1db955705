package io.pelvenor.host

/** The product token a Pelvenor device reports to the backend: the `Pelvenor<Platform>`
 *  product name, followed by `/version` when a non-blank version is available. */
object DeviceUserAgent {
    const val ANDROID_PRODUCT = "PelvenorAndroid"
    const val DESKTOP_PRODUCT = "PelvenorDesktop"

    fun androidToken(version: String?): String = productToken(ANDROID_PRODUCT, version)

    fun desktopToken(version: String?): String = productToken(DESKTOP_PRODUCT, version)

    /**
     * A null or whitespace-only version yields the bare product name; version "2.1" yields
     * "PelvenorDesktop/2.1".
     */
    private fun productToken(product: String, version: String?): String =
        if (version.isNullOrBlank()) product else "$product/$version"
}
