package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import io.pelvenor.host.desktop.updater.UpdaterState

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
    UpdaterMenuItem(updaterState = updaterState, onShowStatus = onShowStatus, onCheckForUpdate = onCheckForUpdate)
    if (!state.paired) {
        Item("Pair with cloud…", onClick = onPair)
    }
    Separator()
    Item(
        "Send offline actions (${state.replayQueueDepth})",
        enabled = state.replayQueueDepth > 0,
        onClick = onDrain,
    )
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
