package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/**
 * [data] = gated post urlids.
 */
@Serializable
data class GatedResult(val data: List<String>? = null)
