/*
 * Groups constant values for the host theme, with colors as Long literals and spacing steps as
 * Int, read as PelvenorTokens.Colors.X and PelvenorTokens.Spacing.X.
 */
package io.pelvenor.host.theme

object PelvenorTokens {
  object Colors {
    /**
     * Typed Long because literals such as 0xFF0F1113 exceed Int's maximum.
     */
    const val Bg: Long = 0xFF0F1113
    const val Surface: Long = 0xFF17191D
    const val SurfaceMuted: Long = 0xFF0A0B0D
    const val Border: Long = 0xFF24272E
    const val Text: Long = 0xFFF3F4F6
    const val TextMuted: Long = 0xFF9BA1AC
    const val TextSubtle: Long = 0xFF7F8794
    const val Action: Long = 0xFF10B981
    const val ActionText: Long = 0xFF052E16
    const val ActionHover: Long = 0xFF34D399
    /**
     * This holds the same value as Surface but is a separate constant, so editing one leaves the
     * other unchanged.
     */
    const val ActionSecondary: Long = 0xFF17191D
    const val ActionSecondaryText: Long = 0xFFF3F4F6
    const val ActionSecondaryBorder: Long = 0xFF343943
    const val InputBorder: Long = 0xFF343943
    const val Focus: Long = 0xFF14B8A6
    const val Danger: Long = 0xFFF87171
    const val DangerText: Long = 0xFF4C0519
    const val Warning: Long = 0xFFFBBF24
    const val Info: Long = 0xFF60A5FA
  }

  object Spacing {
    /**
     * The steps double up to Md (4, 8, 16), then grow by 8 (24, 32).
     */
    const val Xs = 4
    const val Sm = 8
    const val Md = 16
    const val Lg = 24
    const val Xl = 32
  }
}
