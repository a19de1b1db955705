package io.pelvenor.host.desktop.updater

/** Screen-level state machine for the update flow. */
sealed interface UpdaterState {
    data object Idle : UpdaterState
    data object Checking : UpdaterState

    data object UpToDate : UpdaterState

    /**
     * A newer release is available. [assetsHydrated] tells whether [assets] has been
     * filled in yet.
     */
    data class Available(
        val latestVersion: String,
        val releaseUrl: String,
        val assets: List<ReleaseAsset>,
        val assetsHydrated: Boolean = true,
    ) : UpdaterState

    /**
     * Holds no release URL or assets, only the version and a free-text progress note.
     */
    data class Downloading(
        val latestVersion: String,
        val progressNote: String,
    ) : UpdaterState

    /**
     * Keeps the version and release URL next to the reason, as VerifyFailed does and LaunchFailed
     * does not.
     */
    data class DownloadFailed(
        val latestVersion: String,
        val releaseUrl: String,
        val reason: String,
    ) : UpdaterState

    data class VerifyFailed(
        val latestVersion: String,
        val releaseUrl: String,
        val reason: String,
    ) : UpdaterState

    /**
     * The installer could not be launched. Carries only the reason, no version or URL.
     */
    data class LaunchFailed(
        val reason: String,
    ) : UpdaterState

    /**
     * releaseNotesUrl may be null here, unlike the non-null releaseUrl carried by Available and
     * the failure states.
     */
    data class NoInstallerForOs(
        val latestVersion: String,
        val releaseNotesUrl: String?,
    ) : UpdaterState

    data class CheckFailed(
        val reason: String,
    ) : UpdaterState
}
