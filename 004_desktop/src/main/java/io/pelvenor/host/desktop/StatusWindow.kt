package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import io.pelvenor.host.desktop.theme.PelvenorTheme
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.SparkleUiState
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Host status window: a fixed-width, non-resizable [Window] showing the host status, the update
 * banners and, for the no-tray host, the footer controls. Renders nothing while not [visible].
 */
@Composable
fun StatusWindow(
    visible: Boolean,
    state: StatusWindowState,
    hostActions: HostActions,
    updaterActions: UpdaterActions = UpdaterActions(),
    sparkleActions: SparkleBannerActions,
    // Footer controls of the no-tray host; the defaults leave them off.
    noTrayFooter: NoTrayFooter = NoTrayFooter(),
) {
    if (!visible) return

    // The updater banner is suppressed on macOS while Sparkle is loaded (Sparkle owns the update
    // UX there) and while the updater is Idle, Checking or UpToDate.
    // The Sparkle banner shows on macOS with Sparkle loaded whenever its state isn't Idle.
    val showUpdateBanner =
        ((!isMacOs() || !SparkleBridge.loaded) &&
            state.state.updaterState !is UpdaterState.Idle &&
            state.state.updaterState !is UpdaterState.Checking) &&
            state.state.updaterState !is UpdaterState.UpToDate
    val showSparkleBanner = (isMacOs() && SparkleBridge.loaded) &&
        state.sparkleUiState !is SparkleUiState.Idle
    // Taller window while a banner shows, plus room for the no-tray footer rows.
    val withBanner = if (!showUpdateBanner && !showSparkleBanner) 560.dp else 680.dp
    val windowHeight = withBanner + noTrayExtraHeight(
        hasQuit = noTrayFooter.onQuit != null,
        hasPair = noTrayFooter.onPair != null,
        launchAtLoginInstallable = noTrayFooter.launchAtLoginInstallable,
    )
    // Centered window, 420 dp wide.
    val windowState = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.Center),
        width = 420.dp,
        height = windowHeight,
    )
    // The initial size is only taken on first composition; push the live height into the state
    // so the window resizes whenever `windowHeight` changes.
    androidx.compose.runtime.LaunchedEffect(windowHeight) {
        windowState.size = DpSize(420.dp, windowHeight)
    }
    // Poll the host every 2 s while the window is composed.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            hostActions.onPollTick()
            kotlinx.coroutines.delay(2000L)
        }
    }
    // no-tray: the X minimizes the window (only the footer Quit exits).
    val canExitOnClose = noTrayFooter.onQuit != null
    val onWindowClose = if (canExitOnClose) ({ windowState.isMinimized = true }) else hostActions.onClose
    val windowIcon = remember { loadWindowIcon() }
    Window(
        onCloseRequest = onWindowClose,
        state = windowState,
        title = "Pelvenor Host",
        icon = windowIcon,
        resizable = false,
    ) {
        StatusWindowBody(state, showUpdateBanner, showSparkleBanner, hostActions, updaterActions, sparkleActions, noTrayFooter)
    }
}

private fun noTrayExtraHeight(
    hasQuit: Boolean,
    hasPair: Boolean,
    launchAtLoginInstallable: Boolean,
): Dp {
    if (!hasQuit) return 0.dp
    var extra = 48.dp
    if (hasPair) extra += 48.dp
    if (launchAtLoginInstallable) extra += 40.dp
    return extra
}

@Composable
private fun StatusWindowBody(
    state: StatusWindowState,
    showUpdateBanner: Boolean,
    showSparkleBanner: Boolean,
    hostActions: HostActions,
    updaterActions: UpdaterActions,
    sparkleActions: SparkleBannerActions,
    noTrayFooter: NoTrayFooter,
) {
    PelvenorTheme {
        StatusScaffold(
            host = state.state,
            logTail = state.logTail,
            paired = state.paired,
            onRefresh = hostActions.onRefresh,
            onOpenLog = hostActions.onOpenLog,
            statusOverride = state.statusOverride,
            statusText = state.statusText,
            statusErrorText = state.statusErrorText,
            updaterState = updaterActions.updaterState,
            onCheckForUpdates = updaterActions.onCheckForUpdates,
            sparkleUiState = sparkleActions.sparkleUiState,
            onSparkleCheckForUpdates = sparkleActions.onCheckForUpdates,
            onSparkleInstall = sparkleActions.onInstall,
            showUpdateBanner = showUpdateBanner,
            pairedDevices = state.pairedDevices,
            renamingDeviceId = state.renamingDeviceId,
            renameDraft = state.renameDraft,
            onRenameStart = { d -> state.onRenameStart(d) },
            onRenameCommit = { did, nm, hid -> state.onRenameCommit(did, nm, hid) },
            onRemoveDevice = { d -> state.onRemoveDevice(d) },
            onDraftChange = { s -> state.onDraftChange(s) },
            pairStatus = state.pairStatus,
            pairRequest = state.pairRequest,
            onBeginPairing = state.onBeginPairing,
            onStopPairing = state.onStopPairing,
            onConfirmPair = state.onConfirmPair,
            onCancelPending = state.onCancelPending,
            coachMarkScrollState = state.coachMarkScrollState,
            onboardingDismissed = state.onboardingDismissed,
            onboardingEnabled = state.onboardingEnabled,
            onSkipOnboarding = state.onSkipOnboarding,
            pendingScrollTarget = state.pendingScrollTarget,
            onBeginPairFromOnboarding = state.onBeginPairFromOnboarding,
            onScrollApplied = state.onScrollApplied,
            requestPairFocus = state.requestPairFocus,
            onFocusPairConsumed = state.onFocusPairConsumed,
            // Sparkle banner (macOS only).
            showSparkleBanner = showSparkleBanner,
            // no-tray footer controls.
            onQuit = noTrayFooter.onQuit,
            onPair = noTrayFooter.onPair,
            // Launch-at-login toggle.
            launchAtLoginChecked = noTrayFooter.launchAtLoginChecked,
            launchAtLoginLabel = noTrayFooter.launchAtLoginLabel,
            onToggleLaunchAtLogin = noTrayFooter.onToggleLaunchAtLogin,
            launchAtLoginInstallable = noTrayFooter.launchAtLoginInstallable,
            // In-window onboarding coach mark.
            onboardingRenderEnabled = noTrayFooter.onboardingRenderEnabled,
            onboardingRenderStep = noTrayFooter.onboardingRenderStep,
            onCoachMarkDismiss = noTrayFooter.onCoachMarkDismiss,
        )
    }
}
