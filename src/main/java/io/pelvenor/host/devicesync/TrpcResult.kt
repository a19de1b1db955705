/*
 * Holds an optional list of remote device sessions; when the data field is absent, it decodes to
 * null.
 */
package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

@Serializable
internal data class TrpcResult(val data: List<RemoteDeviceSession>? = null)
