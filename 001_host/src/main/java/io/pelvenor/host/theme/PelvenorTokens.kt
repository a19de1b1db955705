package io.pelvenor.host.theme

/**
 * Pelvenor Design Tokens for Android.
 */
object PelvenorTokens {

    // ── Color tokens ────────────────────────────────────────────────
    object Colors {
        const val Bg: Long                  = 0xFF0C1222
        const val Surface: Long             = 0xFF141C2E
        const val SurfaceMuted: Long        = 0xFF0A0F1C
        const val Border: Long              = 0xFF1E2D42
        const val Text: Long                = 0xFFF0F4F8
        const val TextMuted: Long           = 0xFF8E9DB3
        const val TextSubtle: Long          = 0xFF94A3B8
        const val Action: Long              = 0xFF10B981
        const val ActionText: Long          = 0xFF052E16
        const val ActionHover: Long         = 0xFF34D399
        const val ActionSecondary: Long     = 0xFF141C2E
        const val ActionSecondaryText: Long = 0xFFF0F4F8
        const val ActionSecondaryBorder: Long = 0xFF2D3C54
        const val InputBorder: Long         = 0xFF2D3C54
        const val Focus: Long               = 0xFF14B8A6
        const val Danger: Long              = 0xFFF87171
        const val DangerText: Long          = 0xFF4C0519
        const val Warning: Long             = 0xFFFBBF24
        const val Info: Long                = 0xFF60A5FA
    }

    // ── Spacing scale (dp) ──────────────────────────────────────────
    object Spacing {
        const val Xs  = 4
        const val Sm  = 8
        const val Md  = 16
        const val Lg  = 24
        const val Xl  = 32
    }
}
