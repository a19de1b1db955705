package io.pelvenor.host.desktop

/**
 * Callbacks the update banner invokes for each of its actions, grouped so the
 * banner can be wired with a single value.
 */
data class SparkleBannerActions(
    val onInstall: () -> Unit,
    val onSkip: () -> Unit,
    val onCancelDownload: () -> Unit,
    val onInstallAndRelaunch: () -> Unit,
    val onLater: () -> Unit,
    val onAcknowledgeError: () -> Unit,
    val onAcknowledgeUpToDate: () -> Unit,
)
