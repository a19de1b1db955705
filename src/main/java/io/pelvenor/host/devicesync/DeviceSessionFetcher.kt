package io.pelvenor.host.devicesync

/** Fetches the location's device sessions. Returns null on failure. */
fun interface DeviceSessionFetcher {
    /**
     * Null signals failure; an empty list is a valid result.
     */
    suspend fun fetch(): List<RemoteDeviceSession>?
}
