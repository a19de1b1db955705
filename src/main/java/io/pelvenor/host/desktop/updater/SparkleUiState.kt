package io.pelvenor.host.desktop.updater

/**
 * Sparkle 2 update-flow state for the in-app update panel.
 */
sealed interface SparkleUiState {

    /** No update activity. */
    data object Idle : SparkleUiState

    /** A newer version is available. */
    data class Available(
        val version: String,
        val releaseNotesUrl: String?,
    ) : SparkleUiState

    /**
     * Download in progress.
     * `received` and `total` are the values passed to `onDownloadProgress`.
     */
    data class Downloading(
        val version: String,
        val received: Long,
        val total: Long,
    ) : SparkleUiState

    /**
     * Extracting the downloaded archive.
     * `progress` is the value passed to `onExtracting`, unscaled.
     */
    data class Extracting(
        val version: String,
        val progress: Double,
    ) : SparkleUiState

    /** Update is ready to install. */
    data class ReadyToInstall(val version: String) : SparkleUiState

    /** Installation in progress. */
    data object Installing : SparkleUiState

    /** No update found. */
    data object UpToDate : SparkleUiState

    /**
     * An update check error occurred.
     * `reason` carries the error message passed to `onCheckError`.
     */
    data class CheckFailed(val reason: String) : SparkleUiState
}
