/*
 * Groups a WebSocket token with its bearer, header and subprotocol candidates.
 */
package io.pelvenor.host.server

data class WsTokenExtraction(
    val token: String?,
    val bearerEntry: String?,
    val headerToken: String?,
    val subprotocolToken: String?,
)
