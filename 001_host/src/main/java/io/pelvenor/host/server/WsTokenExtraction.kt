package io.pelvenor.host.server

/**
 * The outcome of scanning the recognized WebSocket credential locations on a request.
 * `token` is the value to authenticate against; `bearerEntry` / `headerToken` /
 * `subprotocolToken` are the raw candidate from each source.
 */
internal data class WsTokenExtraction(
    val token: String?,
    val bearerEntry: String?,
    val headerToken: String?,
    val subprotocolToken: String?,
)
