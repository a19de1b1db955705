package io.pelvenor.host.server

import kotlinx.serialization.Serializable

/** First frame on a queue socket: `{"event":"server:connected","connectedAt":...,"role":...}`. */
@Serializable
data class ServerConnectedEvent(
    val event: String = "server:connected",
    val connectedAt: String,
    val role: String,
)
