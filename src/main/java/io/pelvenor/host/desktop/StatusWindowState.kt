package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.SparkleUiState

/** Immutable snapshot of what the status window must render. */
data class StatusWindowState(
    val state: HostState,
    val restarting: Boolean,
    val lastServerError: String?,
    val sparkleUiState: SparkleUiState = SparkleUiState.Idle,
    val sparkleStarted: Boolean,
)
