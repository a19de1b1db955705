package io.pelvenor.host.desktop

import androidx.compose.ui.graphics.Color

/**
 * A displayed value, optionally preceded by a small status dot of color
 * [statusDot] with an accessible [statusDotDescription].
 */
internal data class StatusDetail(
    val value: String,
    val statusDot: Color? = null,
    val statusDotDescription: String? = null,
)
