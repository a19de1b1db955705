package io.pelvenor.host.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * Design-token color constants for the Pelvenor desktop host.
 *
 * No @Composable context is required — all values are evaluated at class-load time.
 */
object PelvenorColors {
    // Surface layers (dark-neutral ramp)
    val Bg                     = Color(0xFF0F1113)
    val Surface                = Color(0xFF17191D)
    val SurfaceMuted           = Color(0xFF0A0B0D)
    val Border                 = Color(0xFF24272E)

    // Text
    val Text                   = Color(0xFFF3F4F6)
    val TextMuted              = Color(0xFF9BA1AC)
    val TextSubtle             = Color(0xFF7F8794)

    // Actions / interactive
    val Action                 = Color(0xFF10B981)
    val ActionText             = Color(0xFF052E16)
    val ActionHover            = Color(0xFF34D399)
    val ActionSecondaryBorder  = Color(0xFF343943)

    // Focus ring
    val Focus                  = Color(0xFF14B8A6)

    // Status / semantic
    val Danger                 = Color(0xFFF87171)
    val DangerText             = Color(0xFF4C0519)
    val Warning                = Color(0xFFFBBF24)
    val Info                   = Color(0xFF60A5FA)
}
