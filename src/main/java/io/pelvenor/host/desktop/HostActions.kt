/*
 * Holds four caller-supplied callbacks: close, drain, restart and poll tick.
 */
package io.pelvenor.host.desktop

class HostActions(
    val onClose: () -> Unit,
    val onDrain: () -> Unit,
    val onRestart: () -> Unit,
    val onPollTick: () -> Unit
)
