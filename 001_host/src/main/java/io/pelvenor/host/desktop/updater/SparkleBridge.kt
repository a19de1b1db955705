package io.pelvenor.host.desktop.updater

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.SparkleBridge")

// ---------------------------------------------------------------------------
// SparkleBridge — singleton JNI façade over libPelvenorSparkle.
//
// The native side calls the @JvmStatic on* callbacks below; each one publishes
// a new `uiState` and bumps the `cycleId` counter.
// ---------------------------------------------------------------------------
object SparkleBridge {

    private val _uiState = MutableStateFlow<SparkleUiState>(SparkleUiState.Idle)
    val uiState: StateFlow<SparkleUiState> = _uiState.asStateFlow()

    // Counter incremented on every state transition, together with `uiState`.
    private val _cycleId = MutableStateFlow(0L)
    val cycleId: StateFlow<Long> = _cycleId.asStateFlow()

    // Publishes the new state and increments _cycleId.
    private fun nextState(s: SparkleUiState) {
        _uiState.value = s
        _cycleId.value = _cycleId.value + 1L
    }

    // ---------------------------------------------------------------------------
    // System.loadLibrary ensure-load
    // Only executes on macOS (isMacOs == true); no-op otherwise.
    // ---------------------------------------------------------------------------

    @Volatile
    private var loadedFlag = false

    /** True once System.loadLibrary("PelvenorSparkle") has been called successfully. */
    val loaded: Boolean get() = loadedFlag

    @Synchronized
    fun ensureLoaded(isMacOs: Boolean) {
        if (loadedFlag) return
        if (!isMacOs) return
        try {
            System.loadLibrary("PelvenorSparkle")
            loadedFlag = true
            log.info("SparkleBridge: libPelvenorSparkle loaded — Sparkle 2 update path active")
        } catch (e: UnsatisfiedLinkError) {
            // Non-fatal — Sparkle path unavailable.
            log.warn("SparkleBridge: libPelvenorSparkle not found — Sparkle update path unavailable (${e.message})")
        } catch (e: SecurityException) {
            log.warn("SparkleBridge: security manager blocked libPelvenorSparkle load — Sparkle update path unavailable (${e.message})")
        }
    }

    // ---------------------------------------------------------------------------
    // Version holding — set in onUpdateFound, read in progress callbacks
    // ---------------------------------------------------------------------------
    @Volatile
    private var currentVersion: String = ""

    // ---------------------------------------------------------------------------
    // Callback-home surface — called from native code.
    // ---------------------------------------------------------------------------

    @JvmStatic
    fun onUpdateFound(version: String, releaseNotesUrl: String?) {
        log.info("SparkleBridge: update found — v$version")
        currentVersion = version
        nextState(SparkleUiState.Available(version, releaseNotesUrl))
    }

    @JvmStatic
    fun onUpToDate() {
        log.info("SparkleBridge: up to date")
        currentVersion = ""
        nextState(SparkleUiState.UpToDate)
    }

    @JvmStatic
    fun onCheckError(message: String) {
        log.warn("SparkleBridge: check error — $message")
        nextState(SparkleUiState.CheckFailed(message))
    }

    @JvmStatic
    fun onDownloadStart() {
        log.info("SparkleBridge: download started")
        nextState(SparkleUiState.Downloading(currentVersion, 0L, 0L))
    }

    @JvmStatic
    fun onDownloadProgress(received: Long, total: Long) {
        // Not logged per progress event.
        nextState(SparkleUiState.Downloading(currentVersion, received, total))
    }

    @JvmStatic
    fun onExtracting(progress: Double) {
        nextState(SparkleUiState.Extracting(currentVersion, progress))
    }

    @JvmStatic
    fun onReadyToInstall() {
        log.info("SparkleBridge: ready to install")
        nextState(SparkleUiState.ReadyToInstall(currentVersion))
    }

    @JvmStatic
    fun onInstalling() {
        log.info("SparkleBridge: installing")
        nextState(SparkleUiState.Installing)
    }

    /**
     * Install finished: clears the current version and returns to Idle.
     */
    @JvmStatic
    fun onInstallFinished() {
        log.info("SparkleBridge: install finished")
        currentVersion = ""
        nextState(SparkleUiState.Idle)
    }

    /**
     * Update flow dismissed: clears the current version and returns to Idle.
     */
    @JvmStatic
    fun onDismiss() {
        log.info("SparkleBridge: dismissed")
        currentVersion = ""
        nextState(SparkleUiState.Idle)
    }

    // ---------------------------------------------------------------------------
    // JNI forward-calls into libPelvenorSparkle
    // ---------------------------------------------------------------------------

    external fun replyToUpdateAlert(choice: Int)

    external fun replyToInstallAndRelaunch(choice: Int)

    external fun acknowledgeUpdateNotFound()

    external fun acknowledgeError()

    external fun acknowledgeInstallation()

    external fun cancelDownload()

    external fun startUpdater()

    external fun checkForUpdatesNow()
}
