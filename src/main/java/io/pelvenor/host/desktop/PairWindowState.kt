package io.pelvenor.host.desktop

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Status des Pair-Fensters — der reine State ohne Drawing-Referenzen.
 */
@StabilityInferred(parameters = 1)
data class PairWindowState(
    val visible: Boolean,
    val code: String?,
    val paired: Boolean,
    val failed: Boolean,
    val failedHttpStatus: Int?,
    val persistWarning: String?,
)
