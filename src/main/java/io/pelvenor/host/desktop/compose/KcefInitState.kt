/*
 * Startup phases: Downloading with a percent, Initializing, Ready, or Failed with a message.
 */
package io.pelvenor.host.desktop.compose

/**
 * The embedded-browser subsystem's init lifecycle.
 */
sealed class KcefInitState {
    data class Downloading(val percent: Float) : KcefInitState()
    data object Initializing : KcefInitState()
    data object Ready : KcefInitState()
    data class Failed(val message: String) : KcefInitState()
}
