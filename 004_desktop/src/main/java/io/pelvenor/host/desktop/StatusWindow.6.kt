package io.pelvenor.host.desktop

import androidx.compose.ui.graphics.Color

/* -------------------- Hero -------------------- */

// Hero background colours for the running and stopped states.
private val heroRunningBg = Color(0xFF0B2A1F)

private val heroStoppedBg = Color(0xFF2A0E12)
