/*
 * Runs the desktop host as a Compose application. main takes a per-profile lock, then AppContent
 * builds all UI state, starts the native backend runtime and the updater poll loop inside
 * LaunchedEffects, and draws the tray plus the status, pair and welcome windows from one derived
 * HostState. The cloud bearer token sits in a MutableStateFlow that the backend reads through a
 * lambda, so a finished pairing reaches the running backend without a restart. Pairing, restart
 * and update actions are launched on the composition's coroutine scope by top-level helpers that
 * receive the MutableState holders they update. The update helpers call an exit callback only once
 * an installer has been launched.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import io.pelvenor.host.PelvenorHost
import io.pelvenor.host.NativeBackendRuntime
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.ui.window.application
import io.pelvenor.host.cloud.PairingFlowResult
import io.pelvenor.host.cloud.runPairingFlow
import io.pelvenor.host.desktop.updater.ArtifactChoice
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
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import androidx.compose.ui.window.MenuScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Root composable: owns the host state, starts the native backend and the updater in the
// background, and draws the tray, status, pairing and welcome windows.
@Composable
private fun ApplicationScope.AppContent() {
    // The scope is tied to AppContent's composition, so every action launched from tray items,
    // windows or pairing is cancelled when AppContent leaves the composition.
    val scope = rememberCoroutineScope()
    // The database path is resolved once and handed to the backend runtime as a plain string.
    val dbPath = remember { dbFile.absolutePath }
    // Tray support is checked once. It decides whether the tray or the status window is the
    // persistent UI, and it gates the no-tray footer actions further down.
    val traySupported = remember { isTraySupported }
    val hostState = remember { mutableStateOf<PelvenorHost?>(null) }
    val backendState = remember { mutableStateOf<NativeBackendRuntime?>(null) }
    // stopResources reads backendState when it is called rather than when it is created, so
    // shutdown stops whichever runtime is current. If the backend was never created, it stops
    // nothing.
    val shutdown = remember { DesktopShutdown(scope, stopResources = { backendState.value?.stop() }, exitApplication = { exitApplication() }) }
    // Without a tray, the status window starts visible because it is the only UI the user can
    // reach.
    val showStatusWindowState = remember { mutableStateOf(!traySupported) }
    val restartingState = remember { mutableStateOf(false) }
    val lastServerErrorState = remember { mutableStateOf<String?>(null) }

    val showPairWindowState = remember { mutableStateOf(false) }
    // The welcome window shows only until first run is marked complete, and each of its exits
    // marks it.
    val showWelcomeWindowState = remember { mutableStateOf(!isFirstRunComplete()) }
    // The bearer token lives in a StateFlow so the backend always reads the current value.
    // Seeded from the persisted token (if any) on first composition.
    val cloudTokenFlow = remember { MutableStateFlow(loadCloudBearerToken()) }
    // Collecting the flow makes the composition redraw when a pairing publishes a new token.
    val cloudToken = cloudTokenFlow.collectAsState()
    val pairCodeState = remember { mutableStateOf<String?>(null) }
    val pairingState = remember { mutableStateOf(false) }
    val pairFailedState = remember { mutableStateOf(false) }
    val pairFailedHttpStatusState = remember { mutableStateOf<Int?>(null) }
    val persistWarningState = remember { mutableStateOf<String?>(null) }
    // Holds the localhost endpoint until the background LAN lookup below replaces it.
    val resolvedLanApiEndpointState = remember { mutableStateOf(LOCALHOST_API_ENDPOINT) }

    // These placeholder flows give collectAsState a source before a host exists. Once hostState is
    // set, the reads below switch to the host's own flows.
    val fallbackRunning = remember { MutableStateFlow(false) }
    val fallbackConnectedByRole = remember { MutableStateFlow<Map<String, Int>>(emptyMap()) }
    val host = hostState.value
    val runningFlow = host?.running ?: fallbackRunning
    val running = runningFlow.collectAsState()
    val connectedByRoleFlow = host?.connectedByRole ?: fallbackConnectedByRole
    val connectedByRole = connectedByRoleFlow.collectAsState()
    val replayQueueDepthState = remember { mutableStateOf(0L) }
    val ticketsTodayState = remember { mutableStateOf<Int?>(null) }

    val autoStart = remember { currentPlatformAutoStart() }
    val autoStartInstallable = remember { autoStart.isInstallable() }
    // The stored preference wins when present, and otherwise the default follows installability.
    // On a first run where autostart is installable, true is both used and saved. Where it is not
    // installable, nothing is saved and the toggle starts false.
    val autoStartEnabledState = remember {
        val stored = loadAutostartPreference()
        val initial = stored ?: autoStartInstallable
        if (autoStartInstallable && stored == null) saveAutostartPreference(initial)
        mutableStateOf(initial)
    }
    val autoStartEnabled by autoStartEnabledState
    // Keyed on both values, so each toggle or change in installability installs or removes the
    // login item again.
    LaunchedEffect(autoStartEnabled, autoStartInstallable) {
        reconcileAutoStart(autoStartEnabled, autoStartInstallable, autoStart)
    }
    val trayState = rememberTrayState()
    LaunchedEffect(traySupported) { logTrayUnsupportedWarning(traySupported) }

    // The token lambda reads cloudTokenFlow on every call, so the backend sees a token published
    // by a later pairing without being rebuilt.
    LaunchedEffect(Unit) {
        val runtime = desktopNativeRuntime(
            cloudOrigin = CLOUD_BASE_URL,
            spaOrigin = DESK_APP_URL,
            state = NativeDesktopState(app = "host"),
            token = { cloudTokenFlow.value.orEmpty() },
            version = BuildConfig.VERSION,
            databasePath = dbPath,
        )
        // The runtime is published before it starts, so shutdown and Restart can reach it even
        // when startup fails.
        backendState.value = runtime
        try {
            // Blocking startup runs on the IO dispatcher. Afterwards the effect keeps collecting
            // hostedHost into hostState for as long as it stays active.
            withContext(Dispatchers.IO, StartBackendRuntime(runtime, scope))
            runtime.hostedHost.collect(HostStateCollector(hostState))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other startup failure stops the runtime and shows the exception message, or
            // fixed text when the exception has none.
            runtime.stop()
            lastServerErrorState.value = e.message ?: "Native backend failed to start"
            log.error("Native backend failed to start", e)
        }
    }
    // The effect is keyed on the runtime instance, so the problem collector restarts against a
    // replacement runtime and stays idle while none exists.
    LaunchedEffect(backendState.value) {
        backendState.value?.problem?.collect(ServerErrorCollector(lastServerErrorState))
    }
    LaunchedEffect(Unit) {
        // The host-name lookup can block, so it runs on the IO dispatcher off the UI thread.
        resolvedLanApiEndpointState.value = withContext(Dispatchers.IO, LanApiEndpointResolution())
    }

    // The config is built once per composition. All update URLs are derived from UPDATE_BASE_URL,
    // so the system property can redirect them together.
    val hostUpdaterConfig = remember {
        UpdaterConfig(
            manifestUrl = "$UPDATE_BASE_URL/host/latest/manifest.json",
            tagPrefix = "host-v",
            downloadUrlPrefix = "$UPDATE_BASE_URL/host/v",
            sumsUrlBase = "$UPDATE_BASE_URL/host/v",
            releasePageUrl = "https://docs.vendor.example/host/changelog",
            userAgent = "pelvenor-host/${BuildConfig.VERSION}",
            gpgKeyResourcePath = "PUBLIC_GPG.asc",
            expectedKeyFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3",
            aptListPath = "/etc/apt/sources.list.d/pelvenor-host.list",
            rpmRepoPath = "/etc/yum.repos.d/pelvenor-host.repo",
            winAppcastUrl = "$UPDATE_BASE_URL/host/windows/appcast.xml",
            appDataDir = SharedDesktopPaths.appDir,
            tempDirPrefix = "pelvenor-update-",
            "",
        )
    }
    val updater = remember {
        // runningVersionFn reports the build version as the version currently running.
        Updater(hostUpdaterConfig).apply { runningVersionFn = { BuildConfig.VERSION } }
    }
    val updaterState = updater.state.collectAsState()
    LaunchedEffect(Unit) {
        // Sets up the native updater bridges and then polls. The shutdown request lets a native
        // updater quit the app before it installs.
        initNativeUpdatersAndPoll(updater, hostUpdaterConfig, onShutdown = ShutdownRequest(shutdown))
    }
    // Until a backend exists, this is a null-valued flow, so the database line shows "No active
    // backup group".
    val hostedDbPath = backendState.value?.databasePath ?: MutableStateFlow<String?>(null)
    val hostedDbPathValue = hostedDbPath.collectAsState()

    val sparkleUiState = SparkleBridge.uiState.collectAsState()
    val sparkleStarted = SparkleBridge.started.collectAsState()

    // The whole snapshot is rebuilt on every recomposition, and the tray, status window and pair
    // window all read it. When there is no host session, deviceSessionId shows "Not paired"
    // without a token and a hint about the backup host group with one.
    val uiState =
        HostState(
            serverRunning = running.value,
            port = PORT,
            cloudToken = cloudToken.value,
            replayQueueDepth = replayQueueDepthState.value,
            connectedByRole = connectedByRole.value,
            ticketsToday = ticketsTodayState.value,
            launchAtLogin = autoStartEnabled,
            launchAtLoginInstallable = autoStartInstallable,
            dbPath = hostedDbPathValue.value ?: "No active backup group",
            deviceSessionId =
                host?.deviceSessionId
                    ?: if (cloudToken.value == null) "Not paired" else "Paired; not hosting (check the backup host group in Admin)",
            lanApiEndpoint = resolvedLanApiEndpointState.value,
            updaterState = updaterState.value,
        )
    val trayStatus = uiState.trayStatus
    // The icon image is regenerated only when the tray status changes, not on every recomposition.
    val trayIcon = remember(trayStatus) { makeTrayIcon(trayStatus) }

    if (traySupported) {
        // A click on the tray icon opens the desk app directly. The menu is rebuilt from the same
        // uiState, so its labels and updater entry follow state changes.
        Tray(
            icon = trayIcon,
            state = trayState,
            tooltip = trayTooltip(trayStatus),
            onAction = { openInBrowser(DESK_APP_URL) },
            menu = {
                Item(
                    uiState.primaryActionLabel,
                    onClick = { if (uiState.paired) openInBrowser(DESK_APP_URL) else appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState) },
                )
                Item(
                    uiState.diagnosticActionLabel,
                    onClick = { showStatusWindowState.value = true },
                )
                Item(
                    "Open Desktop",
                    onClick = { openInBrowser(DESK_APP_URL) },
                )
                Separator()
                if (uiState.paired) {
                    // Flushing the replay queue is offered only while paired.
                    Item(
                        "Flush Replay Queue",
                        onClick = { scope.launch(block = DrainHostAction(hostState, replayQueueDepthState)) },
                    )
                    Separator()
                }
                when (val s = updaterState.value) {
                    is UpdaterState.Idle, is UpdaterState.UpToDate, is UpdaterState.CheckFailed ->
                        Item(
                            "Check for Updates",
                            onClick = { scope.launch(block = CheckForUpdateAction(updater)) },
                        )
                    is UpdaterState.Available ->
                        Item(
                            "Download update (v${s.latestVersion})",
                            onClick = {
                                appContentDownloadAndStageUpdate(
                                    scope,
                                    updater,
                                    shutdown,
                                    s,
                                )
                            },
                        )
                    is UpdaterState.DownloadFailed, is UpdaterState.VerifyFailed, is UpdaterState.LaunchFailed ->
                        Item(
                            "Install & restart",
                            onClick = { scope.launch(block = RetryDownloadAction(updater, shutdown)) },
                        )
                    is UpdaterState.Checking, is UpdaterState.Downloading, is UpdaterState.NoInstallerForOs -> {}
                }
                Separator()
                CheckboxItem(
                    text = "Launch at startup",
                    checked = autoStartEnabled,
                    enabled = autoStartInstallable,
                    onCheckedChange = {
                        autoStartEnabledState.value = it
                        saveAutostartPreference(it)
                    },
                )
                Separator()
                Item("Quit", onClick = { shutdown.request() })
            },
        )
    }

    // The status window is always composed, and only its visibility changes. With a tray, the
    // footer actions are null and the launch-at-login toggle is marked not installable, because
    // the tray menu already offers them.
    StatusWindow(
        visible = showStatusWindowState.value,
        state =
            StatusWindowState(
                state = uiState,
                restarting = restartingState.value,
                lastServerError = lastServerErrorState.value,
                sparkleUiState = sparkleUiState.value,
                sparkleStarted = sparkleStarted.value,
            ),
        hostActions =
            HostActions(
                onClose = { showStatusWindowState.value = false },
                onDrain = {
                    scope.launch(block = DrainHostAction(hostState, replayQueueDepthState))
                },
                onRestart = { appContentRestartServer(scope, restartingState, lastServerErrorState, backendState) },
                onPollTick = {
                    scope.launch(block = StatusRefresh(hostState, replayQueueDepthState, ticketsTodayState))
                },
            ),
        updaterActions =
            UpdaterActions(
                onCheckForUpdate = { scope.launch(block = CheckForUpdateAction(updater)) },
                onDownloadUpdate = { available ->
                    appContentDownloadAndStageUpdate(scope, updater, shutdown, available)
                },
                onRetryDownload = { scope.launch(block = RetryDownloadAction(updater, shutdown)) },
                onSkipUpdate = { version -> updater.skipVersion(version) },
                onOpenReleasePage = { url -> openInBrowser(url) },
            ),
        sparkleActions =
            SparkleBannerActions(
                onInstall = { SparkleBridge.replyToUpdateAlert(0) },
                onSkip = { SparkleBridge.replyToUpdateAlert(1) },
                onCancelDownload = { SparkleBridge.cancelDownload() },
                onInstallAndRelaunch = { SparkleBridge.replyToInstallAndRelaunch(0) },
                onLater = { SparkleBridge.replyToInstallAndRelaunch(2) },
                onAcknowledgeError = { SparkleBridge.acknowledgeError() },
                onAcknowledgeUpToDate = { SparkleBridge.acknowledgeUpdateNotFound() },
            ),
        noTrayFooter =
            NoTrayFooter(
                onQuit = if (!traySupported) { { shutdown.request() } } else null,
                onPair = if (!traySupported && !uiState.paired) {
                    { appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState) }
                } else null,
                onOpenDeskApp = if (!traySupported) { { openInBrowser(DESK_APP_URL) } } else null,
                launchAtLoginInstallable = !traySupported && autoStartInstallable,
                autoStartEnabled = autoStartEnabled,
                onLaunchAtLoginChange = { value ->
                    autoStartEnabledState.value = value
                    saveAutostartPreference(value)
                },
            ),
    )

    // The third field is true only while paired and the window is open, so the success view
    // appears for a pairing seen while the window is up.
    PairWindow(
        state =
            PairWindowState(
                showPairWindowState.value,
                pairCodeState.value,
                uiState.paired && showPairWindowState.value,
                pairFailedState.value,
                pairFailedHttpStatusState.value,
                persistWarningState.value,
            ),
        actions =
            PairWindowActions(
                onClose = { showPairWindowState.value = false },
                onCopyCode = CopyToClipboard,
                onOpenAdmin = { openInBrowser(ADMIN_PAIR_URL) },
                onRegenerate = {
                    appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState)
                },
            ),
    )

    // Every exit from the welcome window marks first run complete, so it never appears on a later
    // launch.
    WelcomeWindow(
        visible = showWelcomeWindowState.value,
        launchAtLogin = autoStartEnabled,
        launchAtLoginInstallable = autoStartInstallable,
        onLaunchAtLoginChange = {
            autoStartEnabledState.value = it
            saveAutostartPreference(it)
        },
        onPairWithCloud = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
            appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState)
        },
        onOpenDeskApp = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
            openInBrowser(DESK_APP_URL)
        },
        onClose = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
        },
    )
}

/** The one cloud origin; the system property `pelvenor.cloud.url` points it elsewhere, e.g. at the stand-in. */
private val CLOUD_BASE_URL: String = System.getProperty("pelvenor.cloud.url") ?: "https://api.vendor.example"

/** Origin of the update server; the system property `pelvenor.update.url` points it elsewhere. */
private val UPDATE_BASE_URL: String = System.getProperty("pelvenor.update.url") ?: "https://downloads.vendor.example"

/**
 * Opened from the pair window so the user can enter the code shown there.
 */
private const val ADMIN_PAIR_URL = "https://admin.vendor.example/pair"

private const val DESK_APP_URL = "https://desk.vendor.example"

/**
 * Used both in the status text and in the API endpoints built below.
 */
private const val PORT = 8787

/**
 * Fallback endpoint for a host name that is blank, is localhost or cannot be looked up.
 */
private const val LOCALHOST_API_ENDPOINT = "http://localhost:$PORT"

private const val CHECK_FOR_UPDATES_LABEL = "Check for updates…"

/**
 * The logger name is fixed, so log output does not depend on the class name generated for this
 * file.
 */
private val log: Logger = LoggerFactory.getLogger("io.pelvenor.host.desktop.Main")

/**
 * The owner argument is null, so nothing is notified when another program later replaces the
 * clipboard contents.
 */
internal fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)
}

internal fun resolveLanApiEndpoint(): String =
    try {
        val host = InetAddress.getLocalHost().hostName
        // A blank name or "localhost" in any case would give a useless .local name, so the
        // localhost endpoint is used instead.
        if (host.isNullOrBlank() || host.equals("localhost", ignoreCase = true)) {
            LOCALHOST_API_ENDPOINT
        } else {
            // Append .local unless the host name already carries it.
            val stem = if (host.endsWith(".local", ignoreCase = true)) host else "$host.local"
            "http://$stem:$PORT"
        }
    } catch (_: Exception) {
        // Any lookup exception falls back to localhost, so callers always get a URL.
        LOCALHOST_API_ENDPOINT
    }

/**
 * Failures are logged and never thrown, so tray and window click handlers calling this cannot
 * crash on a missing browser.
 */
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
    // Without resolved assets, refreshAndDownload reruns the download on the refreshed state. The
    // return stops a second download against the stale asset list.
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
    // The choice depends only on the host OS, not on the release.
    val choice = selectArtifactSuffix()
    when (choice) {
        is ArtifactChoice.Unsupported -> {
            log.warn("No installer available for this OS: ${choice.reason}")
            updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
        }

        is ArtifactChoice.Available -> {
            // Null when the release carries no asset with the chosen installer suffix.
            val asset = selectReleaseAsset(available.assets, choice)
            if (asset == null) {
                // Same notification as the Unsupported branch; only the log line differs.
                log.warn("No ${choice.suffix} installer found in release v${available.latestVersion}")
                updater.notifyNoInstallerForOs(available.latestVersion, available.releaseUrl)
                return
            }
            // downloadAndInstall reports whether an installer was launched. A failed download or
            // launch leaves the app running.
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
    // On a platform that is not installable, neither install nor uninstall runs, so the saved
    // preference never touches the OS.
    if (!installable) return
    if (enabled) {
        autoStart.install()
    } else {
        autoStart.uninstall()
    }
}

/**
 * Called from an effect keyed on tray support, so the warning is logged once rather than on every
 * recomposition.
 */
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
    // Bridge setup and the poll loop share one IO context, so both native bridges have been tried
    // before the first poll.
    withContext(Dispatchers.IO) {
        if (isWindows()) {
            // init runs only when the native library actually loaded.
            WinSparkleBridge.ensureLoaded(isWindows = isWindows())
            if (WinSparkleBridge.loaded) {
                WinSparkleBridge.init(
                    config = hostUpdaterConfig,
                    winSparkleEdPublicKey = BuildConfig.WINSPARKLE_ED_PUBLIC_KEY,
                    appVersion = BuildConfig.VERSION,
                    companyName = "Acme Host",
                    appName = "Acme",
                    onShutdown = onShutdown,
                )
            }
        }
        if (isMacOs()) {
            SparkleBridge.ensureLoaded(isMacOs = isMacOs())
            // This check only logs. Whether Sparkle starts is decided separately below from the
            // same three inputs.
            if (sparkleSkippedForDevBuild(
                    loaded = SparkleBridge.loaded,
                    disabled = isUpdaterDisabled(),
                    version = BuildConfig.VERSION,
                )
            ) {
                log.info("Dev build (0.0.0-dev) — Sparkle's automatic check schedule skipped.")
            }
            // shouldStartSparkle takes the loaded, disabled and version inputs, and the bridge is
            // started only when it returns true.
            if (shouldStartSparkle(
                    loaded = SparkleBridge.loaded,
                    disabled = isUpdaterDisabled(),
                    version = BuildConfig.VERSION,
                )
            ) {
                // Catching Throwable also logs errors thrown by the native call, not just
                // exceptions, and keeps the poll loop below reachable.
                try {
                    SparkleBridge.startUpdater()
                } catch (t: Throwable) {
                    // A failed start leaves the polling fallback in charge.
                    log.error("SparkleBridge.startUpdater() failed to invoke; polling fallback stays active (SparkleBridge.started was never flipped)", t)
                }
            }
        }
        // The poll loop runs whatever happened to either native bridge.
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
internal suspend fun runPairingAndApplyResult(
    cloudTokenFlow: MutableStateFlow<String?>,
    hasCode: () -> Boolean,
    onCode: (String) -> Unit,
    onActivated: (String?) -> Unit,
    onCloudRejected: (Int) -> Unit,
    onUnreachable: () -> Unit,
    onAborted: () -> Unit,
) {
    try {
        // onCode fires during the flow, which is what makes hasCode true for the outcome checks
        // below.
        val result = runPairingFlow(CLOUD_BASE_URL, onCode)
        when (result) {
            is PairingFlowResult.Activated -> {
                // The token is published to the flow even when saving fails, so the backend uses
                // it at once and the failure only produces a warning.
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
                // Once a code has been shown, a rejection is only logged and the window keeps
                // showing the code. For example, an HTTP 403 before any code appears sets the
                // failed status to 403.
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
        // Cancellation is rethrown before the catch-all, so a cancelled scope is not reported as
        // an aborted pairing.
        throw ce
    } catch (t: Throwable) {
        onAborted()
        log.error("Cloud pairing aborted unexpectedly", t)
    }
}

fun main() {
    // When the lock for the "host" profile is already held, main returns without opening any UI.
    if (!WindowsProfileLock.acquire("host")) return
    // application keeps running until exitApplication is called, which shutdown.request leads to.
    application {
        runHostApp()
    }
}

// Tray menu for the host: status lines, the desk app link, the status and update entries,
// the pairing, offline-action and auto-start items, and quit.
@Composable
private fun MenuScope.HostTrayMenu(
    state: HostState,
    updaterState: UpdaterState,
    autoStartInstallable: Boolean,
    autoStartEnabled: Boolean,
    onShowStatus: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onPair: () -> Unit,
    onDrain: () -> Unit,
    onAutoStartChange: (Boolean) -> Unit,
    onQuit: () -> Unit,
) {
    // Disabled items serve as non-clickable status lines at the top of the menu.
    Item("Pelvenor Host", enabled = false, onClick = {})
    Item(
        if (state.serverRunning) "Running · port ${state.port}" else "Stopped",
        enabled = false,
        onClick = {},
    )
    Item(
        if (state.paired) "Cloud paired" else "Cloud not paired",
        enabled = false,
        onClick = {},
    )
    Separator()
    Item(
        "Open desk app",
        onClick =  {
            openInBrowser("https://desk.example")
        },
    )
    Item("Show status…", onClick = onShowStatus)
    if (!state.paired) {
        Item("Pair with cloud…", onClick = onPair)
    }
    Separator()
    // Shows the queue depth, for example "(3)", and is disabled while the queue is empty.
    Item(
        "Send offline actions (${state.replayQueueDepth})",
        enabled = state.replayQueueDepth > 0,
        onClick = onDrain,
    )
    // The login toggle and its separator appear only where autostart can be installed.
    if (autoStartInstallable) {
        Separator()
        CheckboxItem(
            text = "Launch at login",
            checked = autoStartEnabled,
            onCheckedChange = onAutoStartChange,
        )
    }
    Separator()
    Item("Quit Pelvenor Host", onClick = onQuit)
}

/**
 * Starts pairing this host with the cloud: shows the pair window with the code the cloud hands
 * out and applies the outcome; a run already in progress only brings its window back up.
 */
private fun appContentStartPairing(
    scope: CoroutineScope,
    pairing: MutableState<Boolean>,
    showPairWindow: MutableState<Boolean>,
    pairCode: MutableState<String?>,
    pairFailed: MutableState<Boolean>,
    pairFailedHttpStatus: MutableState<Int?>,
    persistWarning: MutableState<String?>,
    cloudTokenFlow: MutableStateFlow<String?>,
    host: MutableState<PelvenorHost?>,
) {
    // A pairing run is already in progress: just bring its window back up.
    if (pairing.value) {
        // Re-entry while a run is in progress only reopens the window and never starts a second
        // flow.
        showPairWindow.value = true
        return
    }
    // Clears the previous run's code, failure, status and warning before the window shows, so
    // stale results never flash.
    pairing.value = true
    pairCode.value = null
    pairFailed.value = false
    pairFailedHttpStatus.value = null
    persistWarning.value = null
    showPairWindow.value = true
    // Runs on the composition scope, so closing the app cancels the flow and the finally block
    // below still clears the flag.
    scope.launch {
        try {
            // Each callback writes the pair window's state. On activation it also launches a
            // capability report against the current host.
            runPairingAndApplyResult(
                cloudTokenFlow = cloudTokenFlow,
                hasCode = { pairCode.value != null },
                onCode = { pairCode.value = it },
                onActivated = { warning ->
                    persistWarning.value = warning
                    scope.launch(block = PairingCapabilityReport(host))
                },
                onCloudRejected = { statusCode ->
                    pairFailedHttpStatus.value = statusCode
                    pairFailed.value = true
                },
                onUnreachable = {
                    pairFailed.value = true
                },
                onAborted = {
                    pairCode.value = null
                    pairFailed.value = true
                },
            )
        } finally {
            // Clears the in-progress flag whether pairing completed or threw.
            pairing.value = false
        }
    }
}

/** Restarts local hosting on the native backend, reporting a failure as the last server error. */
private fun appContentRestartServer(
    scope: CoroutineScope,
    restarting: MutableState<Boolean>,
    lastServerError: MutableState<String?>,
    backend: MutableState<NativeBackendRuntime?>,
) {
    // The restarting flag is set and the old error cleared before launch, so the status window
    // reflects the restart immediately.
    restarting.value = true
    lastServerError.value = null
    scope.launch(block = RestartServerAction(backend, lastServerError, restarting))
}

/** Downloads, verifies and launches the installer of [available]; the app quits once it runs. */
private fun appContentDownloadAndStageUpdate(
    scope: CoroutineScope,
    updater: Updater,
    shutdown: DesktopShutdown,
    available: UpdaterState.Available,
) {
    // Fire-and-forget on the composition scope, and the DownloadUpdateAction block handles the
    // result.
    scope.launch(block = DownloadUpdateAction(updater, available, shutdown))
}

/**
 * Thin entry composable that main hands to application.
 */
@Composable
private fun ApplicationScope.runHostApp() {
    AppContent()
}
