@file:JvmName("ElectionProtocolKt")

package io.pelvenor.host.election

public fun ElectionState.asTerm(): Long =
    when (this) {
        is ElectionState.Passive -> currentTerm
        is ElectionState.Claiming -> (targetTerm - 1).coerceAtLeast(0L)
        is ElectionState.Active -> term
    }
