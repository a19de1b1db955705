package io.pelvenor.host.cloud

import io.pelvenor.host.replay.defaultReplayHttpClient

/**
 * Fetch the host's current priority from Cloud.
 * Returns null when no self info comes back or it carries no priority.
 * The HTTP client is always closed before returning.
 */
suspend fun fetchHostPriority(
    cloudBaseUrl: String,
    bearerToken: String,
    timeoutMs: Long = 5_000,
): Int? {
    val http = defaultReplayHttpClient()
    return try {
        val client = CloudDeviceClient(http, cloudBaseUrl)
        client.fetchSelf(bearerToken, timeoutMs)?.hostPriority
    } finally {
        http.close()
    }
}
