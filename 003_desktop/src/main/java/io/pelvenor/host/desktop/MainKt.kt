package io.pelvenor.host.desktop

import androidx.compose.ui.window.application
import io.pelvenor.host.cloud.PairingFlowResult
import io.pelvenor.host.cloud.runPairingFlow
import io.pelvenor.host.desktop.updater.ArtifactChoice
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.desktop.updater.WinSparkleBridge
import io.pelvenor.host.desktop.updater.isUpdaterDisabled
import io.pelvenor.host.desktop.updater.selectArtifactSuffix
import io.pelvenor.host.desktop.updater.selectReleaseAsset
import io.pelvenor.host.desktop.updater.shouldStartSparkle
import io.pelvenor.host.desktop.updater.sparkleSkippedForDevBuild
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private const val CLOUD_BASE_URL = "https://api.acmehost.example"

private const val ADMIN_PAIR_URL = "https://admin.acmehost.example/pair"

private const val DESK_APP_URL = "https://desk.acmehost.example"

private const val PORT = 8787

private const val LOCALHOST_API_ENDPOINT = "http://localhost:$PORT"

private const val CHECK_FOR_UPDATES_LABEL = "Check for updates…"

internal val log: Logger = LoggerFactory.getLogger("io.pelvenor.host.desktop.Main")

internal fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)
}

internal fun resolveLanApiEndpoint(): String =
    try {
        val host = InetAddress.getLocalHost().hostName
        if (host.isNullOrBlank() || host.equals("localhost", ignoreCase = true)) {
            LOCALHOST_API_ENDPOINT
        } else {
            // Append .local unless the host name already carries it.
            val stem = if (host.endsWith(".local", ignoreCase = true)) host else "$host.local"
            "http://$stem:$PORT"
        }
    } catch (_: Exception) {
        LOCALHOST_API_ENDPOINT
    }

private fun openInBrowser(url: String) {
    if (Desktop.isDesktopSupported()) {
        try {
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) {
            log.warn("Failed to open browser for $url: ${e.message}")
        }
    } else {
        log.warn("Desktop browse not supported; cannot open $url")
    }
}

/**
 * Downloads the update described by [available]. When its assets have not been
 * resolved yet, the updater refreshes the release first and the download runs
 * against the refreshed state.
 */
internal suspend fun downloadUpdateForAvailable(
    updater: Updater,
    available: UpdaterState.Available,
    exitApplication: () -> Unit,
) {
    if (!available.assetsHydrated) {
        updater.refreshAndDownload { refreshed -> triggerDownload(updater, refreshed, exitApplication) }
        return
    }
    triggerDownload(updater, available, exitApplication)
}

/**
 * Selects the installer asset for this host OS from [available]'s assets and,
 * when found, delegates to [Updater.downloadAndInstall]. Calls [exitApplication]
 * once the installer has been launched. When no installer exists for this OS,
 * the updater is notified instead.
 */
suspend fun triggerDownload(
    updater: Updater,
    available: UpdaterState.Available,
    exitApplication: () -> Unit,
) {
    val choice = selectArtifactSuffix()
    when (choice) {
        is ArtifactChoice.Unsupported -> {
            log.warn("No installer available for this OS: ${choice.reason}")
            updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
        }

        is ArtifactChoice.Available -> {
            val asset = selectReleaseAsset(available.assets, choice)
            if (asset == null) {
                // Same notification as the Unsupported branch; only the log line differs.
                log.warn("No ${choice.suffix} installer found in release v${available.latestVersion}")
                updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
                return
            }
            val launched = updater.downloadAndInstall(available.latestVersion, available.releaseUrl, asset)
            if (launched) exitApplication()
        }
    }
}

/**
 * Registers or unregisters the login-item entry according to [enabled].
 * Does nothing when autostart is not [installable].
 */
private fun reconcileAutoStart(enabled: Boolean, installable: Boolean, autoStart: AutoStart) {
    if (!installable) return
    if (enabled) {
        autoStart.install()
    } else {
        autoStart.uninstall()
    }
}

private fun logTrayUnsupportedWarning(traySupported: Boolean) {
    if (!traySupported) {
        log.warn("System tray is not supported on this platform. Falling back to StatusWindow as the persistent UI. Close the StatusWindow to quit the application.")
    }
}

/**
 * Loads and starts the native updater bridge for this OS (WinSparkle on
 * Windows, Sparkle on macOS) on the IO dispatcher, then enters
 * [Updater.runPollLoop].
 */
@Suppress("LongParameterList")
private suspend fun initNativeUpdatersAndPoll(
    updater: Updater,
    hostUpdaterConfig: UpdaterConfig,
    onShutdown: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        if (isWindows()) {
            WinSparkleBridge.ensureLoaded(isWindows = isWindows())
            if (WinSparkleBridge.loaded) {
                WinSparkleBridge.init(
                    config = hostUpdaterConfig,
                    edPublicKey = "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER",
                    appcastVersion = "1.8.0",
                    companyName = "Acme Host",
                    productName = "Acme",
                    onShutdown = onShutdown,
                )
            }
        }
        if (isMacOs()) {
            SparkleBridge.ensureLoaded(isMacOs = isMacOs())
            if (sparkleSkippedForDevBuild(
                    bridgeLoaded = SparkleBridge.loaded,
                    overrideActive = isUpdaterDisabled(),
                    appcastVersion = "1.8.0",
                )
            ) {
                log.info("Dev build (0.0.0-dev) — Sparkle's automatic check schedule skipped.")
            }
            if (shouldStartSparkle(
                    bridgeLoaded = SparkleBridge.loaded,
                    overrideActive = isUpdaterDisabled(),
                    appcastVersion = "1.8.0",
                )
            ) {
                try {
                    SparkleBridge.startUpdater()
                } catch (t: Throwable) {
                    // A failed start leaves the polling fallback in charge.
                    log.error("SparkleBridge.startUpdater() failed to invoke; polling fallback stays active (SparkleBridge.started was never flipped)", t)
                }
            }
        }
        updater.runPollLoop()
    }
}

/**
 * Runs the cloud device-pairing flow, which surfaces the pairing code through
 * [onCode], and applies the result: on activation the device token is saved and
 * published to [cloudTokenFlow]. Rejection and unreachable outcomes are only
 * reported when no code has been shown yet ([hasCode]). Cancellation is
 * rethrown; any other failure is reported through [onAborted].
 */
@Suppress("LongParameterList")
private suspend fun runPairingAndApplyResult(
    cloudTokenFlow: MutableStateFlow<String?>,
    hasCode: () -> Boolean,
    onCode: (String) -> Unit,
    onActivated: (String?) -> Unit,
    onCloudRejected: (Int) -> Unit,
    onUnreachable: () -> Unit,
    onAborted: () -> Unit,
) {
    try {
        val result = runPairingFlow(CLOUD_BASE_URL, onCode)
        when (result) {
            is PairingFlowResult.Activated -> {
                val saveResult = saveCloudBearerToken(result.deviceToken)
                cloudTokenFlow.value = result.deviceToken
                // A failed save still pairs the host, but only for this session.
                onActivated(
                    if (saveResult.isFailure) {
                        "Paired for this session only. The pairing could not be saved to ~/.pelvenor/."
                    } else {
                        null
                    },
                )
                log.info("Cloud pairing succeeded; drain enabled.")
            }

            is PairingFlowResult.CloudRejected -> {
                if (!hasCode()) {
                    onCloudRejected(result.statusCode)
                }
                log.warn("Cloud pairing rejected: HTTP ${result.statusCode}")
            }

            PairingFlowResult.Unreachable -> {
                if (!hasCode()) {
                    onUnreachable()
                }
                log.warn("Cloud pairing failed or expired.")
            }
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        onAborted()
        log.error("Cloud pairing aborted unexpectedly", t)
    }
}

fun main() {
    if (!WindowsProfileLock.acquire("host")) return
    application {
        runHostApp()
    }
}
