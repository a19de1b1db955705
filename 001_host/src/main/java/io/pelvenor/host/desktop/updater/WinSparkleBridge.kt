package io.pelvenor.host.desktop.updater

import com.sun.jna.Native
import com.sun.jna.WString
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.WinSparkleBridge")

private const val COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"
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
    val resourcesDir = composeResourcesDir?.trim()?.takeIf { it.isNotEmpty() }
        ?: return currentJnaLibraryPath
    val current = currentJnaLibraryPath?.trim()?.takeIf { it.isNotEmpty() }
        ?: return resourcesDir
    val entries = current.split(pathSeparator)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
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
    if (updated != null && updated != current) {
        System.setProperty(JNA_LIBRARY_PATH_PROPERTY, updated)
    }
}

/**
 * Thin JNA wrapper around `WinSparkle.dll`, loaded only on Windows.
 *
 * **Error policy:** WinSparkle failure does NOT block the app. If the DLL is absent, the
 * EdDSA key is a placeholder, or the key is rejected, we log at WARN level and return with
 * [loaded] left or set false, so the manifest-polling updater path is used instead.
 *
 * DLL location: Compose Desktop exposes the application resources directory via the
 * `compose.application.resources.dir` system property. JNA searches `jna.library.path`, so
 * that resources directory is prepended to it before JNA loads WinSparkle. An explicit
 * `jna.library.path` set beforehand is kept.
 *
 * EdDSA public key: callers pass the key into [init]; this object does not look it up itself.
 *
 * Threading: the callbacks are JNA `Callback` implementations invoked by WinSparkle; they only
 * update [runtimeError].
 */
object WinSparkleBridge {
    /** True once the DLL has loaded; cleared again if [init] refuses the EdDSA key. */
    @Volatile var loaded: Boolean = false
        private set

    /** Set true after an error callback fires; reset when an update check completes. */
    @Volatile var runtimeError: Boolean = false
        internal set

    private var lib: WinSparkleLibrary? = null
    private var errorCallback: VoidCallback? = null
    private var didFindUpdateCallback: VoidCallback? = null
    private var didNotFindUpdateCallback: VoidCallback? = null

    /**
     * Attempts to load WinSparkle.dll via JNA. A no-op once [loaded] is true or when not on
     * Windows; a failed load is retried on the next call.
     *
     * @param isWindows whether the host OS is Windows; the bridge only attempts DLL loading then.
     */
    @Synchronized
    fun ensureLoaded(isWindows: Boolean) {
        if (loaded) return
        if (!isWindows) return

        try {
            configureJnaLibraryPathForWinSparkle()
            lib = Native.load("WinSparkle", WinSparkleLibrary::class.java)
            loaded = true
            log.info("WinSparkleBridge: WinSparkle.dll loaded — WinSparkle update path active")
        } catch (e: UnsatisfiedLinkError) {
            log.warn("WinSparkleBridge: WinSparkle.dll not found — WinSparkle update path unavailable (${e.message})")
        } catch (e: SecurityException) {
            log.warn("WinSparkleBridge: security manager blocked WinSparkle JNA path configuration or DLL load — WinSparkle update path unavailable (${e.message})")
        }
    }

    /**
     * Configures WinSparkle: registers the appcast URL, app details, EdDSA public key, and
     * error / found-update / not-found-update callbacks, then starts WinSparkle.
     *
     * Skips (does not throw) if the DLL is not loaded, the EdDSA key is the placeholder, or
     * WinSparkle rejects the key.
     *
     * @param config resolved [UpdaterConfig] supplying the default appcast URL
     * @param winSparkleEdPublicKey EdDSA public key (base64)
     * @param appVersion e.g. "1.0.0"
     * @param appName application name shown by WinSparkle
     * @param companyName company name shown by WinSparkle
     */
    @Synchronized
    fun init(
        config: UpdaterConfig,
        winSparkleEdPublicKey: String,
        appVersion: String,
        appName: String,
        companyName: String,
    ) {
        val sparkle = lib ?: return

        if (winSparkleEdPublicKey == WINSPARKLE_ED_PUBLIC_KEY_PLACEHOLDER) {
            log.warn(
                "WinSparkleBridge: EdDSA public key is a placeholder — WinSparkle NOT initialised. " +
                    "Replace WINSPARKLE_PUBLIC_ED_KEY before shipping a signed release. " +
                    "Falling back to polling updater.",
            )
            loaded = false
            return
        }

        // A non-blank `pelvenor.winsparkle.feed.url` system property overrides the configured
        // appcast URL.
        val appcastUrl = System.getProperty("pelvenor.winsparkle.feed.url")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: config.winAppcastUrl
        sparkle.win_sparkle_set_appcast_url(appcastUrl)
        sparkle.win_sparkle_set_app_details(
            WString(companyName),
            WString(appName),
            WString(appVersion),
        )
        // A return of 0 means the key was rejected. Treat it like a DLL-load failure: log and
        // return without init so the caller falls back to manifest polling.
        val keyResult = sparkle.win_sparkle_set_eddsa_public_key(winSparkleEdPublicKey)
        if (keyResult == 0) {
            log.warn(
                "WinSparkleBridge: win_sparkle_set_eddsa_public_key rejected the key (returned 0) — " +
                    "WinSparkle NOT initialised. Verify WINSPARKLE_PUBLIC_ED_KEY is a valid 32-byte " +
                    "base64 ed25519 public key. Falling back to polling updater.",
            )
            loaded = false
            return
        }

        // Callbacks must be retained in fields to prevent GC from collecting them
        // while WinSparkle holds a native function pointer to them.
        val onError = object : VoidCallback {
            override fun invoke() {
                runtimeError = true
                log.warn("WinSparkle update check failed — re-enabling manifest-polling fallback")
            }
        }
        val onSuccess = object : VoidCallback {
            override fun invoke() {
                // The check completed, so the DLL is still working.
                runtimeError = false
            }
        }
        errorCallback = onError
        didFindUpdateCallback = onSuccess
        didNotFindUpdateCallback = onSuccess

        sparkle.win_sparkle_set_error_callback(onError)
        sparkle.win_sparkle_set_did_find_update_callback(onSuccess)
        sparkle.win_sparkle_set_did_not_find_update_callback(onSuccess)

        sparkle.win_sparkle_init()
        log.info("WinSparkleBridge: initialised (appcast=$appcastUrl)")
    }

    /** Starts an update check with the native WinSparkle UI if WinSparkle is loaded. */
    fun checkForUpdatesNow() {
        lib?.win_sparkle_check_update_with_ui()
    }

    /** Shuts down WinSparkle. Call on application exit. */
    fun cleanup() {
        lib?.win_sparkle_cleanup()
    }
}
