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

// Root composable: owns the host state, starts the native backend and the updater in the
// background, and draws the tray, status, pairing and welcome windows.
@Composable
private fun ApplicationScope.AppContent() {
    val scope = rememberCoroutineScope()
    val dbPath = remember { getDbFile().absolutePath }
    val traySupported = remember { isTraySupported }
    val hostState = remember { mutableStateOf<PelvenorHost?>(null) }
    val backendState = remember { mutableStateOf<NativeBackendRuntime?>(null) }
    val shutdown = remember { DesktopShutdown(scope, stopBackend = { backendState.value?.stop() }, exitApp = { exitApplication() }) }
    val showStatusWindowState = remember { mutableStateOf(!traySupported) }
    val restartingState = remember { mutableStateOf(false) }
    val lastServerErrorState = remember { mutableStateOf<String?>(null) }

    val showPairWindowState = remember { mutableStateOf(false) }
    val showWelcomeWindowState = remember { mutableStateOf(!isFirstRunComplete()) }
    // The bearer token lives in a StateFlow so the backend always reads the current value.
    // Seeded from the persisted token (if any) on first composition.
    val cloudTokenFlow = remember { MutableStateFlow(loadCloudBearerToken()) }
    val cloudToken = cloudTokenFlow.collectAsState()
    val pairCodeState = remember { mutableStateOf<String?>(null) }
    val pairingState = remember { mutableStateOf(false) }
    val pairFailedState = remember { mutableStateOf(false) }
    val pairFailedHttpStatusState = remember { mutableStateOf<Int?>(null) }
    val persistWarningState = remember { mutableStateOf<String?>(null) }
    val resolvedLanApiEndpointState = remember { mutableStateOf("http://localhost:8787") }

    val fallbackRunning = remember { MutableStateFlow(false) }
    val fallbackConnectedByRole = remember { MutableStateFlow<Map<String, String>>(emptyMap()) }
    val host = hostState.value
    val runningFlow = host?.running ?: fallbackRunning
    val running = runningFlow.collectAsState()
    val connectedByRoleFlow = host?.connectedByRole ?: fallbackConnectedByRole
    val connectedByRole = connectedByRoleFlow.collectAsState()
    val replayQueueDepthState = remember { mutableStateOf(0L) }
    val ticketsTodayState = remember { mutableStateOf<Int?>(null) }

    val autoStart = remember { currentPlatformAutoStart() }
    val autoStartInstallable = remember { autoStart.isInstallable() }
    val autoStartEnabledState = remember {
        val stored = loadAutostartPreference()
        val initial = stored ?: autoStartInstallable
        if (autoStartInstallable && stored == null) saveAutostartPreference(initial)
        mutableStateOf(initial)
    }
    val autoStartEnabled by autoStartEnabledState
    LaunchedEffect(autoStartEnabled, autoStartInstallable) {
        reconcileAutoStart(autoStartEnabled, autoStartInstallable, autoStart)
    }
    val trayState = rememberTrayState()
    LaunchedEffect(traySupported) { logTrayUnsupportedWarning(traySupported) }

    LaunchedEffect(Unit) {
        val runtime = desktopNativeRuntime(
            apiUrl = "https://api.vendor.example",
            frontendUrl = "https://desk.vendor.example",
            state = NativeDesktopState(profile = "host"),
            bearerToken = { cloudTokenFlow.value },
            desktopVersion = "1.8.0",
            databasePath = dbPath,
        )
        backendState.value = runtime
        try {
            withContext(Dispatchers.IO, MainAppContentClosure3x1x1(runtime, scope))
            runtime.hostedHost.collect(MainAppContentClosure3x1x2(hostState))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            runtime.stop()
            lastServerErrorState.value = e.message ?: "Native backend failed to start"
            log.error("Native backend failed to start", e)
        }
    }
    LaunchedEffect(backendState.value) {
        backendState.value?.problem?.collect(MainAppContentClosure4x1x1(lastServerErrorState))
    }
    LaunchedEffect(Unit) {
        resolvedLanApiEndpointState.value = withContext(Dispatchers.IO, MainAppContentClosure5x1x1())
    }

    val hostUpdaterConfig = remember {
        UpdaterConfig(
            manifestUrl = "https://downloads.vendor.example/host/latest/manifest.json",
            tagPrefix = "host-v",
            debianBaseUrl = "https://downloads.vendor.example/host/v",
            rpmBaseUrl = "https://downloads.vendor.example/host/v",
            changelogUrl = "https://docs.vendor.example/host/changelog",
            userAgentLabel = "pelvenor-host/1.8.0",
            gpgKeyName = "PUBLIC_GPG.asc",
            gpgKeyFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3",
            aptSourceList = "/etc/apt/sources.list.d/pelvenor-host.list",
            rpmRepoFile = "/etc/yum.repos.d/pelvenor-host.repo",
            windowsAppcastUrl = "https://downloads.vendor.example/host/windows/appcast.xml",
            appdataDirName = SharedDesktopPaths.appDir,
            appcastTmpPrefix = "pelvenor-update-",
            "",
        )
    }
    val updater = remember {
        Updater(hostUpdaterConfig).apply { setRunningVersionFn { "1.8.0" } }
    }
    val updaterState = updater.state.collectAsState()
    LaunchedEffect(Unit) {
        initNativeUpdatersAndPoll(updater, hostUpdaterConfig, onShutdown = MainAppContentClosure6x1x1(shutdown))
    }
    val hostedDbPath = backendState.value?.databasePath ?: MutableStateFlow<String?>(null)
    val hostedDbPathValue = hostedDbPath.collectAsState()

    val sparkleUiState = SparkleBridge.uiState.collectAsState()
    val sparkleStarted = SparkleBridge.started.collectAsState()

    val uiState =
        HostState(
            running = running.value,
            port = 8787,
            cloudToken = cloudToken.value,
            replayQueueDepth = replayQueueDepthState.value,
            connectedByRole = connectedByRole.value,
            ticketsToday = ticketsTodayState.value,
            autoStartEnabled = autoStartEnabled,
            autoStartInstallable = autoStartInstallable,
            dbPath = hostedDbPathValue.value ?: "No active backup group",
            deviceSessionId =
                host?.deviceSessionId
                    ?: if (cloudToken.value == null) "Not paired" else "Paired; not hosting (check the backup host group in Admin)",
            lanApiEndpoint = resolvedLanApiEndpointState.value,
            updaterStatus = updaterState.value,
        )
    val trayStatus = uiState.trayStatus
    val trayIcon = remember(trayStatus) { makeTrayIcon(trayStatus) }

    if (traySupported) {
        Tray(
            icon = trayIcon,
            state = trayState,
            tooltip = trayTooltip(trayStatus),
            onAction = { openInBrowser("https://desk.vendor.example") },
            menu = {
                Item(
                    uiState.primaryActionLabel,
                    onClick = { if (uiState.paired) openInBrowser("https://desk.vendor.example") else appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState) },
                )
                Item(
                    uiState.diagnosticActionLabel,
                    onClick = { showStatusWindowState.value = true },
                )
                Item(
                    "Open Desktop",
                    onClick = { openInBrowser("https://desk.vendor.example") },
                )
                Separator()
                if (uiState.paired) {
                    Item(
                        "Flush Replay Queue",
                        onClick = { scope.launch(block = MainAppContentClosure10x1x1(hostState, replayQueueDepthState)) },
                    )
                    Separator()
                }
                when (val s = updaterState.value) {
                    is UpdaterState.Idle, is UpdaterState.UpToDate ->
                        Item(
                            "Check for Updates",
                            onClick = { scope.launch(block = MainAppContentClosure13x1x1(updater)) },
                        )
                    is UpdaterState.Available ->
                        Item(
                            "Download update (v${s.releaseVersion})",
                            onClick = {
                                appContentDownloadAndStageUpdate(
                                    scope,
                                    updater,
                                    shutdown,
                                    s,
                                )
                            },
                        )
                    is UpdaterState.Staged ->
                        Item(
                            "Install & restart",
                            onClick = { scope.launch(block = MainAppContentClosure15x1x1(updater, shutdown)) },
                        )
                    is UpdaterState.Error -> {}
                    is UpdaterState.Checking, is UpdaterState.Installing, is UpdaterState.WindowsPending, is UpdaterState.WindowsStaged -> {}
                }
                Separator()
                CheckboxItem(
                    text = "Launch at startup",
                    checked = autoStartEnabled,
                    enabled = autoStartInstallable,
                    onCheckedChange = {
                        autoStartEnabledState.value = it
                    },
                )
                Separator()
                Item("Quit", onClick = { shutdown.request() })
            },
        )
    }

    StatusWindow(
        visible = showStatusWindowState.value,
        state =
            StatusWindowState(
                hostState = uiState,
                serverRestarting = restartingState.value,
                lastServerError = lastServerErrorState.value,
                sparkleUiState = sparkleUiState.value,
                sparkleStarted = sparkleStarted.value,
            ),
        actions =
            HostActions(
                onHide = { showStatusWindowState.value = false },
                onFlushReplay = {
                    scope.launch(block = MainAppContentClosure10x1x1(hostState, replayQueueDepthState))
                },
                onRestartServer = { appContentRestartServer(scope, restartingState, lastServerErrorState, backendState) },
                onRefreshTickets = {
                    scope.launch(block = MainAppContentClosure12x1x1(hostState, replayQueueDepthState, ticketsTodayState))
                },
            ),
        updaterActions =
            UpdaterActions(
                onCheckForUpdates = { scope.launch(block = MainAppContentClosure13x1x1(updater)) },
                onDownloadUpdate = { available ->
                    appContentDownloadAndStageUpdate(scope, updater, shutdown, available)
                },
                onInstallAndRestart = { scope.launch(block = MainAppContentClosure15x1x1(updater, shutdown)) },
                onStageManual = { path -> updater.stageManualMacPayload(path) },
                onOpenUrl = { url -> openInBrowser(url) },
            ),
        sparkleActions =
            SparkleBannerActions(
                onSparkleUpdateInstall = { SparkleBridge.replyToUpdateAlert(0) },
                onSparkleUpdateSkip = { SparkleBridge.replyToUpdateAlert(1) },
                onSparkleUpdateCancel = { SparkleBridge.cancelDownload() },
                onSparkleReadyInstall = { SparkleBridge.replyToInstallAndRelaunch(0) },
                onSparkleReadySkip = { SparkleBridge.replyToInstallAndRelaunch(2) },
                onSparkleErrorOk = { SparkleBridge.acknowledgeError() },
                onSparkleUpToDateOk = { SparkleBridge.acknowledgeUpdateNotFound() },
            ),
        footer =
            NoTrayFooter(
                onShutdown = if (!traySupported) { { shutdown.request() } } else null,
                onPairCloud = if (!traySupported && !uiState.paired) {
                    { appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState) }
                } else null,
                onOpenBrowser = if (!traySupported) { { openInBrowser("https://desk.vendor.example") } } else null,
                showAutoStartToggle = !traySupported && autoStartInstallable,
                autoStartChecked = autoStartEnabled,
                onAutoStartToggle = { value ->
                    autoStartEnabledState.value = value
                },
            ),
    )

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
                onHide = { showPairWindowState.value = false },
                onOpenBrowserPairing = MainAppContentClosure30x1,
                onOpenBilling = { url -> openInBrowser(url) },
                onRetry = {
                    appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState)
                },
            ),
    )

    WelcomeWindow(
        visible = showWelcomeWindowState.value,
        autoStartChecked = autoStartEnabled,
        autoStartInstallable = autoStartInstallable,
        onAutoStartToggle = { autoStartEnabledState.value = it },
        onPair = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
            appContentStartPairing(scope, pairingState, showPairWindowState, pairCodeState, pairFailedState, pairFailedHttpStatusState, persistWarningState, cloudTokenFlow, hostState)
        },
        onOpenBrowser = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
            openInBrowser("https://desk.vendor.example")
        },
        onDismiss = {
            markFirstRunComplete()
            showWelcomeWindowState.value = false
        },
    )
}
