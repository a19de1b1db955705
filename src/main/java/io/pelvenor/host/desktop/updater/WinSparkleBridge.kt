package io.pelvenor.host.desktop.updater

import java.io.File

import com.sun.jna.Native
import com.sun.jna.WString

import io.pelvenor.host.desktop.WindowsPackage

private const val COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"
/**
 * JNA consults this separator-delimited list of directories when Native.load resolves a library
 * name.
 */
private const val JNA_LIBRARY_PATH_PROPERTY = "jna.library.path"

/** Key value that marks a build without a real WinSparkle EdDSA public key. */
const val WINSPARKLE_ED_PUBLIC_KEY_PLACEHOLDER = "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER"

/**
 * Returns [currentJnaLibraryPath] with [composeResourcesDir] put in front of it, unless the
 * directory is blank or already one of the path's entries. Blank inputs count as absent.
 */
fun prependWinSparkleResourceDirToJnaPath(
    currentJnaLibraryPath: String?,
    composeResourcesDir: String?,
    pathSeparator: String = File.pathSeparator,
): String? {
    // A blank or null resources dir returns the current path unchanged, which may be null.
    val resourcesDir = composeResourcesDir?.trim()?.takeIf { it.isNotEmpty() }
        ?: return currentJnaLibraryPath
    // With no current path, the resources dir alone becomes the path.
    val current = currentJnaLibraryPath?.trim()?.takeIf { it.isNotEmpty() }
        ?: return resourcesDir
    // Example with ";": current "a; ;b" and dir "r" give "r;a;b". Empty entries are dropped only
    // when the path is rewritten.
    val entries = current.split(pathSeparator)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // A path that already has the dir comes back as is, including odd entries such as "a; ;r".
    return if (entries.contains(resourcesDir)) {
        current
    } else {
        (listOf(resourcesDir) + entries).joinToString(pathSeparator)
    }
}

/** Makes the Compose resources directory searchable by JNA before WinSparkle is loaded. */
private fun configureJnaLibraryPathForWinSparkle() {
    val current = System.getProperty(JNA_LIBRARY_PATH_PROPERTY)
    val updated = prependWinSparkleResourceDirToJnaPath(
        current,
        System.getProperty(COMPOSE_RESOURCES_DIR_PROPERTY),
    )
    // The property is written only when the value changes; null means neither source had a value.
    if (updated != null && updated != current) {
        System.setProperty(JNA_LIBRARY_PATH_PROPERTY, updated)
    }
}

/**
 * Kotlin bridge to WinSparkle (Windows auto-update), loaded via JNA.
 *
 * ## Platform gate
 *
 * Only active on non-packaged Windows.  [ensureLoaded] returns immediately
 * on macOS and Linux.
 *
 * ## Async safety
 *
 * WinSparkle may invoke its registered callbacks on a background thread.
 * [loaded] and [runtimeError] are [Volatile] so cross-thread reads see writes.
 * The [WinSparkleCallbacks] instance is kept as a field so GC cannot reclaim
 * it while the updater is running.
 *
 * ## Idempotency
 *
 * [ensureLoaded] loads the DLL once per JVM via [loaded].
 * [init] is guarded by [callbacks] being non-null.
 */
object WinSparkleBridge {
    // -- Loading state -------------------------------------------------------

    @Volatile
    var loaded: Boolean = false
        /**
         * init resets this to false when it declines to start WinSparkle, so false can mean the
         * DLL is loaded but unused.
         */
        private set

    /**
     * True after a WinSparkle update check reports an error, so the
     * manifest-polling fallback can take over.  Cleared to false when a
     * check completes (update found or not found).
     */
    @Volatile
    var runtimeError: Boolean = false
        private set

    // -- JNA library reference (set once in ensureLoaded) ----------------------

    private var lib: WinSparkleLibrary? = null

    // -- Callback object — kept alive as a strong Kotlin field ----------------

    private var callbacks: WinSparkleCallbacks? = null

    // -- Shutdown guard -------------------------------------------------------

    /**
     * Guard set by [cleanup]. Once true, [init] and [checkForUpdatesNow]
     * become no-ops so WinSparkle is never used after it was cleaned up.
     */
    private var stopped = false

    // -- ensureLoaded --------------------------------------------------------

    /**
     * Load WinSparkle.dll exactly once per JVM via JNA.
     *
     * @param isWindows Pass `true` on Windows; `false` on macOS/Linux —
     *   returns immediately without loading.
     */
    @Synchronized
    fun ensureLoaded(isWindows: Boolean) {
        if (loaded) return
        if (!isWindows) return

        if (WindowsPackage.isPackaged()) {
            // A packaged Windows build never uses WinSparkle.  Gate FIRST,
            // before any DLL load or config.
            return
        }

        // Only these two errors are caught; any other throwable reaches the caller.
        try {
            // Configure JNA's library path before Native.load so the bundled
            // WinSparkle.dll resolves.
            configureJnaLibraryPathForWinSparkle()
            // If this throws, lib stays null and loaded stays false, so init returns early.
            lib = Native.load("WinSparkle", WinSparkleLibrary::class.java)
            loaded = true
            log.info("WinSparkleBridge: WinSparkle.dll loaded — WinSparkle update path active")
        } catch (e: UnsatisfiedLinkError) {
            log.warn(
                "WinSparkleBridge: WinSparkle.dll not found — " +
                    "WinSparkle update path unavailable (${e.message})",
            )
        } catch (e: SecurityException) {
            log.warn(
                "WinSparkleBridge: security manager blocked WinSparkle JNA path configuration or DLL load — " +
                    "WinSparkle update path unavailable (${e.message})",
            )
        }
    }

    // -- init ----------------------------------------------------------------

    /**
     * Configure WinSparkle and start the update checker.
     *
     * @param config    Static configuration (appcast URL).
     * @param winSparkleEdPublicKey Base64-encoded raw 32-byte ed25519 public key
     *   that verifies the WinSparkle appcast signatures (set via
     *   `win_sparkle_set_eddsa_public_key`). If it is still the placeholder or
     *   the library rejects it, WinSparkle is NOT initialised.
     * @param appVersion Current app version string passed to WinSparkle.
     * @param appName    Product name shown in the WinSparkle update dialog.
     * @param companyName Company / publisher name for WinSparkle attribution.
     * @param onShutdown Called when WinSparkle requests that the app shut down.
     */
    @Synchronized
    fun init(
        config: UpdaterConfig,
        winSparkleEdPublicKey: String,
        appVersion: String,
        appName: String,
        companyName: String,
        onShutdown: () -> Unit,
    ) {
        if (stopped) return  // post-cleanup guard — cleanup already ran
        // A successful init runs at most once: callbacks is cleared only by cleanup, which also
        // sets stopped.
        if (callbacks != null) return

        // No library loaded (not Windows, a packaged build, or the DLL missing): nothing to
        // configure.
        val sparkle =
            lib ?: return

        // Dev-build suppression: do NOT auto-initialise WinSparkle for a dev run
        // (`PELVENOR_HOST_UPDATER_DISABLED=1`) or the `0.0.0-dev` sentinel version.
        if (!shouldStartSparkle(loaded, isUpdaterDisabled(), appVersion)) {
            log.info(
                "WinSparkleBridge: updater disabled by PELVENOR_HOST_UPDATER_DISABLED or dev build (0.0.0-dev) — WinSparkle NOT initialised.",
            )
            // The DLL stays loaded; loaded = false tells readers WinSparkle is not in use.
            loaded = false
            return
        }

        // Placeholder guard: if the EdDSA key has not been replaced with a real
        // key, do NOT initialise WinSparkle.  Fall back to the polling updater
        // (loaded = false).
        if (winSparkleEdPublicKey == "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER") {
            log.warn(
                "WinSparkleBridge: EdDSA public key is a placeholder — " +
                    "WinSparkle NOT initialised. " +
                    "Replace WINSPARKLE_PUBLIC_ED_KEY before shipping a " +
                    "signed release. Falling back to polling updater.",
            )
            loaded = false
            return
        }

        // The system property `pelvenor.winsparkle.feed.url` overrides the appcast
        // URL fed to WinSparkle; a blank value falls back to the configured URL.
        val effectiveAppcastUrl =
            System.getProperty("pelvenor.winsparkle.feed.url")
                ?.trim()
                ?.ifEmpty { null }
                ?: config.winAppcastUrl

        // Set appcast URL before initialising so WinSparkle knows where to look.
        sparkle.win_sparkle_set_appcast_url(effectiveAppcastUrl)

        // Identity strings — used in the WinSparkle update dialog.
        // win_sparkle_set_app_details(company, app, version) expects wide
        // strings on Windows (WCHAR*). Use WString rather than host-native String
        // so JNA encodes as UTF-16 on Windows.
        sparkle.win_sparkle_set_app_details(
            WString(companyName),
            WString(appName),
            WString(appVersion),
        )

        // Register the EdDSA public key so WinSparkle can verify appcast
        // signatures.  This call MUST happen before win_sparkle_init.
        val keyResult = sparkle.win_sparkle_set_eddsa_public_key(winSparkleEdPublicKey)
        if (keyResult == 0) {
            // The library rejected the key (not a valid 32-byte base64
            // ed25519 public key).  Do NOT initialise WinSparkle — fall back to
            // the polling updater.
            log.warn(
                "WinSparkleBridge: win_sparkle_set_eddsa_public_key rejected the key " +
                    "(returned 0) — WinSparkle NOT initialised. Verify " +
                    "WINSPARKLE_PUBLIC_ED_KEY is a valid 32-byte base64 ed25519 public key. " +
                    "Falling back to polling updater.",
            )
            loaded = false
            return
        }

        // Register callbacks and init (start checker).
        val registered =
            WinSparkleCallbacks(
                onShutdown = onShutdown,
                onError = {
                    runtimeError = true
                    log.warn("WinSparkle update check failed — re-enabling manifest-polling fallback")
                },
                onSuccess = { runtimeError = false },
            )
        // Assigned before start, so the field already holds the instance when native code first
        // calls back.
        callbacks = registered
        registered.start(sparkle)

        log.info("WinSparkleBridge: initialised (appcast=$effectiveAppcastUrl)")
    }

    // -- checkForUpdatesNow --------------------------------------------------

    /**
     * Open the WinSparkle check-for-updates UI immediately.
     * No-op if [init] did not complete or [cleanup] already ran.
     */
    @Synchronized
    fun checkForUpdatesNow() {
        // A non-null callbacks means init got past every guard and started WinSparkle.
        if (stopped || callbacks == null) return
        lib?.win_sparkle_check_update_with_ui()
    }

    // -- cleanup -------------------------------------------------------------

    /**
     * Tear down the WinSparkle runtime.  Safe to call from shutdown hooks.
     * After this call, [init] and [checkForUpdatesNow] are permanently no-ops
     * (stopped = true); if WinSparkle was initialised, [loaded] becomes false.
     */
    @Synchronized
    fun cleanup() {
        // Set first, so init can never start WinSparkle after cleanup, even if WinSparkle was
        // never initialised.
        stopped = true
        // Nothing was started: win_sparkle_cleanup is not called and loaded is left as it is.
        if (callbacks == null) return
        lib?.win_sparkle_cleanup()
        callbacks = null
        loaded = false
    }
}
