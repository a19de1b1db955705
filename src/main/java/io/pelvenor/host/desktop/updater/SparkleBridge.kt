package io.pelvenor.host.desktop.updater

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Kotlin bridge to the PelvenorSparkle JNI shim (macOS).
 *
 * ## Update-state machine
 *
 * Native callbacks write [uiState]; the UI collects it as a [StateFlow].
 *
 * ## cycleId
 *
 * [cycleId] is incremented on every state change so collectors have a
 * stable change key even when the payload is re-delivered unchanged.
 *
 * ## ensureLoaded
 *
 * MUST be called before any other public API in this object.  It performs:
 *  1. Idempotency — returns immediately once the library is loaded.
 *  2. Platform gate — returns immediately on non-macOS (Linux / Windows).
 *  3. [System.loadLibrary] — if the library is absent or the load is blocked,
 *     the error is logged at WARN and [loaded] stays false.
 *
 * After [ensureLoaded], callers should check [loaded] before invoking any
 * JNI-backed method.
 */
object SparkleBridge {
    // -- JVM-level idempotency guard -----------------------------------------
    @Volatile
    var loaded: Boolean = false
        /**
         * Only ensureLoaded sets this. It is volatile so callers on other threads see the load.
         */
        private set

    // -- Update state machine ------------------------------------------------

    /**
     * Current update state.
     *
     * Written by the native callbacks; collected by the UI.
     */
    private val _uiState = MutableStateFlow<SparkleUiState>(SparkleUiState.Idle)

    val uiState: StateFlow<SparkleUiState> = _uiState.asStateFlow()

    /**
     * Whether [startUpdater] succeeded.
     *
     * Written by the [onStartSucceeded] / [onStartFailed] JNI callbacks.
     */
    private val _started = MutableStateFlow(false)

    val started: StateFlow<Boolean> = _started.asStateFlow()

    /**
     * Increments on every state change so a collector keyed on it re-runs
     * even if the payload is identical.
     */
    private val _cycleId = MutableStateFlow(0L)

    val cycleId: StateFlow<Long> = _cycleId.asStateFlow()

    /** Last-seen version string — carried across callbacks for the download and install states. */
    @Volatile private var currentVersion: String = ""

    /**
     * Emit a new state and bump the cycle id.
     */
    private fun nextState(s: SparkleUiState) {
        // The state is written before the cycle id, so a collector triggered by the id reads the
        // new state.
        _uiState.value = s
        _cycleId.value = _cycleId.value + 1L
    }

    // -- ensureLoaded --------------------------------------------------------

    /**
     * Load the PelvenorSparkle native shim exactly once per JVM.
     *
     * @param isMacOs Pass `true` on macOS; `false` on Linux / Windows — returns
     *   immediately without touching System.loadLibrary.
     */
    @Synchronized
    fun ensureLoaded(isMacOs: Boolean) {
        if (loaded) return
        // Off macOS this returns without setting [loaded], so JNI-backed calls stay guarded by the
        // [loaded] check.
        if (!isMacOs) return // platform gate — no-op off macOS

        try {
            System.loadLibrary("PelvenorSparkle")
            // Set only after a successful load. A failed load leaves this false, and a later call
            // tries again.
            loaded = true
            sparkleLog.info("SparkleBridge: libPelvenorSparkle loaded — Sparkle 2 update path active")
        } catch (e: UnsatisfiedLinkError) {
            sparkleLog.warn(
                "SparkleBridge: libPelvenorSparkle not found — " +
                    "Sparkle update path unavailable (${e.message})",
            )
        } catch (e: SecurityException) {
            // A security manager may block System.loadLibrary.  Treat it the
            // same as a missing library: stay idle, never crash.
            sparkleLog.warn(
                "SparkleBridge: security manager blocked libPelvenorSparkle load — " +
                    "Sparkle update path unavailable (${e.message})",
            )
        }
    }

    // -- Java callbacks (@JvmStatic — called from native code) ----------------

    @JvmStatic
    fun onUpdateFound(version: String, releaseNotesUrl: String?) {
        sparkleLog.info("SparkleBridge: update found — v$version")
        currentVersion = version
        nextState(
            SparkleUiState.Available(
                version = version,
                releaseNotesUrl = releaseNotesUrl,
            ),
        )
    }

    @JvmStatic
    fun onUpToDate() {
        sparkleLog.info("SparkleBridge: up to date")
        currentVersion = ""
        nextState(SparkleUiState.UpToDate)
    }

    @JvmStatic
    fun onCheckError(message: String) {
        sparkleLog.warn("SparkleBridge: check error — $message")
        // The version is kept, so a later download state can still report it.
        nextState(SparkleUiState.CheckFailed(reason = message))
    }

    @JvmStatic
    fun onDownloadStart() {
        sparkleLog.info("SparkleBridge: download started")
        // Starts with both counts at 0, before any progress arrives.
        nextState(SparkleUiState.Downloading(version = currentVersion, received = 0L, total = 0L))
    }

    @JvmStatic
    fun onDownloadProgress(received: Long, total: Long) {
        nextState(
            SparkleUiState.Downloading(
                version = currentVersion,
                received = received,
                total = total,
            ),
        )
    }

    @JvmStatic
    fun onExtracting(progress: Double) {
        nextState(SparkleUiState.Extracting(version = currentVersion, progress = progress))
    }

    @JvmStatic
    fun onReadyToInstall() {
        sparkleLog.info("SparkleBridge: ready to install")
        nextState(SparkleUiState.ReadyToInstall(version = currentVersion))
    }

    @JvmStatic
    fun onInstalling() {
        sparkleLog.info("SparkleBridge: installing")
        // Installing carries no version.
        nextState(SparkleUiState.Installing)
    }

    @JvmStatic
    fun onInstallFinished() {
        sparkleLog.info("SparkleBridge: install finished")
        currentVersion = ""
        nextState(SparkleUiState.Idle)
    }

    @JvmStatic
    fun onDismiss() {
        sparkleLog.info("SparkleBridge: dismissed")
        currentVersion = ""
        nextState(SparkleUiState.Idle)
    }

    @JvmStatic
    fun onStartSucceeded() {
        sparkleLog.info("SparkleBridge: startUpdater succeeded")
        // Only this callback and onStartFailed write [started].
        _started.value = true
    }

    @JvmStatic
    fun onStartFailed(reason: String) {
        sparkleLog.warn("SparkleBridge: startUpdater failed — $reason")
        _started.value = false
    }

    // -- External operations (implemented in the PelvenorSparkle native library) --

    external fun checkForUpdatesNow()

    external fun replyToUpdateAlert(choice: Int)

    external fun replyToInstallAndRelaunch(choice: Int)

    external fun acknowledgeUpdateNotFound()

    external fun acknowledgeError()

    external fun acknowledgeInstallation()

    external fun cancelDownload()

    external fun startUpdater()
}

internal val sparkleLog = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.SparkleBridge")

/**
 * Sparkle starts only when the library is loaded, updates are not disabled and the build is not
 * the dev sentinel version.
 */
fun shouldStartSparkle(loaded: Boolean, disabled: Boolean, version: String): Boolean =
    loaded && !disabled && version != DEV_BUILD_VERSION_SENTINEL

/**
 * Mirrors shouldStartSparkle but with the version test inverted, so the two are never both true.
 */
fun sparkleSkippedForDevBuild(loaded: Boolean, disabled: Boolean, version: String): Boolean =
    loaded && !disabled && version == DEV_BUILD_VERSION_SENTINEL
