package io.pelvenor.host.desktop.updater

import com.sun.jna.Library
import com.sun.jna.WString

/**
 * JNA binds each method to the exported native function of the same name, so these snake_case
 * names must match the library's exports exactly. Plain String arguments are passed as narrow char
 * strings in JNA's default encoding and WString arguments as wide strings, so the two types cannot
 * be swapped.
 */
interface WinSparkleLibrary : Library {
    /** Set the appcast URL WinSparkle polls for updates. */
    fun win_sparkle_set_appcast_url(url: String)

    /**
     * Set the EdDSA public key (base64-encoded raw 32-byte ed25519 key) for
     * verifying the WinSparkle appcast signatures. MUST be called BEFORE
     * [win_sparkle_init]. Returns 0 on failure and non-zero on success.
     */
    fun win_sparkle_set_eddsa_public_key(pubkey: String): Int

    /** Set app identity strings used in the WinSparkle update dialog (UTF-16 on Windows). */
    fun win_sparkle_set_app_details(
        companyName: WString,
        appName: WString,
        appVersion: WString,
    )

    /** Register a callback fired when an update check fails. */
    fun win_sparkle_set_error_callback(callback: VoidCallback)

    /** Register a callback fired when a new update is found. */
    fun win_sparkle_set_did_find_update_callback(callback: VoidCallback)

    /** Register a callback fired when no new update is found. */
    fun win_sparkle_set_did_not_find_update_callback(callback: VoidCallback)

    /**
     * Register a callback asked whether the app can shut down. Return non-zero
     * to allow.
     */
    fun win_sparkle_set_can_shutdown_callback(callback: CanShutdownCallback)

    /** Register a callback fired when WinSparkle wishes to shut down the app. */
    fun win_sparkle_set_shutdown_request_callback(callback: VoidCallback)

    /** Start the update checker. Call after all callbacks and config are set. */
    fun win_sparkle_init()

    /**
     * Open the WinSparkle "Check for Updates" UI immediately, bypassing the
     * background check schedule.
     */
    fun win_sparkle_check_update_with_ui()

    /** Tear down the WinSparkle runtime. */
    fun win_sparkle_cleanup()
}
