package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/** JSON envelope of the gated-queue fetch response. */
@Serializable
data class GatedEnvelope(val result: GatedResult? = null)
