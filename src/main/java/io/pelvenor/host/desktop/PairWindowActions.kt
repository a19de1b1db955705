/*
 * Groups four pair-window callbacks; none has a default, so callers must supply each one.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class PairWindowActions(
    val onClose: () -> Unit,
    val onCopyCode: (String) -> Unit,
    val onOpenAdmin: (String) -> Unit,
    val onRegenerate: () -> Unit,
)
