package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.UpdaterState

/** Snapshot of the host's current state. */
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
    val updaterState: UpdaterState = UpdaterState.Idle,
    val replicationError: String? = null,
    /** Error from the startup sync, or null when there is none. */
    val startupSyncError: String? = null,
) {
    /** Total number of connected devices across all roles. */
    val connectedDeviceCount: Int get() = connectedByRole.values.sum()

    /**
     * Pairing depends only on a token being present; its content is not checked here.
     */
    val paired: Boolean get() = cloudToken != null

    /** The tray's first item: open the desk app once paired, else pair with the cloud. */
    val primaryActionLabel: String get() = if (paired) "Open Pelvenor Desk" else "Connect this host to Pelvenor…"

    /** The tray's status item, naming the server state. */
    val diagnosticActionLabel: String get() = if (serverRunning) "Status: running on port $port…" else "Status: stopped…"

    /**
     * Stopped wins over pairing, so a paired host whose server is down shows Stopped.
     */
    val trayStatus: TrayStatus
        get() = when {
            !serverRunning -> TrayStatus.Stopped
            paired -> TrayStatus.RunningPaired
            else -> TrayStatus.RunningUnpaired
        }
}
