/*
 * Enumerates three tray states: stopped, or running either unpaired or paired.
 */
package io.pelvenor.host.desktop

enum class TrayStatus {
    Stopped,
    RunningUnpaired,
    RunningPaired,
}
