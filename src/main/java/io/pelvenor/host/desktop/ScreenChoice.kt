package io.pelvenor.host.desktop

import java.awt.GraphicsConfiguration

/**
 * A single (key, graphics-configuration, label) tuple for a connected screen.
 *
 * - [key] is the stable identifier of the screen; see [ScreenKey].
 * - [config] is the live [GraphicsConfiguration] of the screen.
 * - [label] is a human-readable name for the screen.
 */
data class ScreenChoice(
    val key: ScreenKey,
    val config: GraphicsConfiguration,
    val label: String,
)
