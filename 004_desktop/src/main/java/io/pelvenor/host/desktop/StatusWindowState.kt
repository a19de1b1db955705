package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.SparkleUiState

/**
 * Snapshot of the host state, restart flag, last server error and updater UI state.
 */
data class StatusWindowState(
    val state: HostState,
    val restarting: Boolean,
    val lastServerError: String?,
    val sparkleUiState: SparkleUiState = SparkleUiState.Idle,
)
