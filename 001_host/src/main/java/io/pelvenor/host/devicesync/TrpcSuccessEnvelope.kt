package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

@Serializable
private data class TrpcSuccessEnvelope(val result: TrpcResult? = null)
