package io.pelvenor.host.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * Design-token color constants for the Pelvenor desktop host.
 *
 * No @Composable context is required — all values are evaluated at class-load time.
 */
object PelvenorColors {
    // Surface layers (dark-neutral ramp)
    val bg                     = Color(0xFF0F1113)
    /**
     * Values are 0xAARRGGBB; the leading FF makes every color fully opaque.
     */
    val surface                = Color(0xFF17191D)
    val surfaceMuted           = Color(0xFF0A0B0D)
    val border                 = Color(0xFF24272E)

    // Text
    val text                   = Color(0xFFF3F4F6)
    val textMuted              = Color(0xFF9BA1AC)
    val textSubtle             = Color(0xFF7F8794)

    // Actions / interactive
    val action                 = Color(0xFF10B981)
    /**
     * Used as onPrimary, i.e. text drawn on [action].
     */
    val actionText             = Color(0xFF052E16)
    val actionHover            = Color(0xFF34D399)
    val actionSecondaryBorder  = Color(0xFF343943)

    // Focus ring
    val focus                  = Color(0xFF14B8A6)

    // Status / semantic
    val danger                 = Color(0xFFF87171)
    val dangerText             = Color(0xFF4C0519)
    val warning                = Color(0xFFFBBF24)
    val info                   = Color(0xFF60A5FA)
}
