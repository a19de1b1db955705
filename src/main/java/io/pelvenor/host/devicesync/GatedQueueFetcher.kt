package io.pelvenor.host.devicesync

/**
 * Fetches the currently-gated post urlids. Returns null on failure.
 */
fun interface GatedQueueFetcher {
    /**
     * An empty list is a successful fetch with no gated urlids.
     */
    suspend fun fetch(): List<String>?
}
