/*
 * Bundles footer callbacks and launch-at-login flags as one value.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.internal.StabilityInferred

/**
 * All fields have defaults: the callbacks are null, the flags false, and the toggle handler does
 * nothing.
 */
@StabilityInferred(parameters = 1)
data class NoTrayFooter(
    val onQuit: (() -> Unit)? = null,
    val onPair: (() -> Unit)? = null,
    val onOpenDeskApp: (() -> Unit)? = null,
    val launchAtLoginInstallable: Boolean = false,
    val autoStartEnabled: Boolean = false,
    val onLaunchAtLoginChange: (Boolean) -> Unit = {},
)
