package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Snapshot of everything the dashboard + tray need to render.
 */
data class HostState(
    val serverRunning: Boolean,
    val port: Int,
    val cloudToken: String?,
    val replayQueueDepth: Long,
    val connectedByRole: Map<String, Int>,
    val ticketsToday: Int?,
    val launchAtLogin: Boolean,
    val launchAtLoginInstallable: Boolean,
    val dbPath: String,
    val deviceSessionId: String,
    val lanApiEndpoint: String,
    // WinSparkle auto-update state.
    val updaterState: UpdaterState = UpdaterState.Idle,
) {
    val connectedDeviceCount: Int get() = connectedByRole.values.sum()
    val paired: Boolean get() = cloudToken != null
    val trayStatus: TrayStatus
        get() = when {
            !serverRunning -> TrayStatus.Stopped
            paired -> TrayStatus.RunningPaired
            else -> TrayStatus.RunningUnpaired
        }
}
