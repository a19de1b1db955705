package io.pelvenor.host.desktop.updater

import com.sun.jna.Library
import com.sun.jna.WString

/**
 * JNA interface mapping the WinSparkle C API.
 *
 * Method names must match the exported symbols of `WinSparkle.dll`; JNA resolves them by name.
 *
 * The appcast URL and EdDSA key are passed as `String`; the app details are passed as wide
 * strings (`WString`).
 */
interface WinSparkleLibrary : Library {

    /** Sets the appcast URL. Must be called before [win_sparkle_init]. */
    fun win_sparkle_set_appcast_url(url: String)

    /**
     * Sets the ed25519 EdDSA public key (base64). Must be called before [win_sparkle_init].
     *
     * @return `0` if the key was rejected, non-zero otherwise.
     */
    fun win_sparkle_set_eddsa_public_key(pubkey: String): Int

    /** Sets the company name, app name and version. Must be called before [win_sparkle_init]. */
    fun win_sparkle_set_app_details(companyName: WString, appName: WString, appVersion: WString)

    /** Register callback for when an update check fails. */
    fun win_sparkle_set_error_callback(callback: VoidCallback)

    /** Register callback for when a newer version is found. */
    fun win_sparkle_set_did_find_update_callback(callback: VoidCallback)

    /** Register callback for when the installed version is current. */
    fun win_sparkle_set_did_not_find_update_callback(callback: VoidCallback)

    /** Starts WinSparkle. Call after the URL, key and callbacks are set. */
    fun win_sparkle_init()

    /** Checks for updates, showing WinSparkle's native UI. */
    fun win_sparkle_check_update_with_ui()

    /** Shuts WinSparkle down. Call on exit. */
    fun win_sparkle_cleanup()
}
