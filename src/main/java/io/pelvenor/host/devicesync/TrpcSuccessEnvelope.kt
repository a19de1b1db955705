/*
 * Outer wrapper whose optional result field nests a TrpcResult; when the result field is absent,
 * it decodes to null.
 */
package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

@Serializable
internal data class TrpcSuccessEnvelope(val result: TrpcResult? = null)
