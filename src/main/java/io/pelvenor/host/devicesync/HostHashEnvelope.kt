package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/** JSON envelope of the host-eligible token hash list. */
@Serializable
data class HostHashEnvelope(val result: HostHashResult? = null)
