/*
 * Constant Compose colors for the update banner's background and border, plus an error banner
 * background.
 */
package io.pelvenor.host.desktop

import androidx.compose.ui.graphics.Color

// Update banner color palette.
internal val updateBannerBg = Color(0xFF1A2A18)
internal val updateBannerBorder = Color(0xFF2D5C2A)
internal val errorBannerBg = Color(0xFF2A0E12)
