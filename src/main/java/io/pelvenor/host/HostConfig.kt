package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.election.QuorumHostConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Settings used to boot the host.
 */
data class HostConfig(
    val port: Int = 8787,
    val deviceSessionId: String,
    val driverFactory: DriverFactory,
    val quorum: QuorumHostConfig,
    val advertiseMdns: Boolean = true,
    val serviceInstance: String = "pelvenor-host",
    val cloudBaseUrl: String? = null,
    val hostPriority: Int? = null,
    val cloudReachable: StateFlow<Boolean>? = null,
    /**
     * Live bearer token source for cloud calls. Null when none is available.
     */
    val cloudBearerToken: StateFlow<String?>? = null,
    /**
     * Runtime version string of the app. Null when unknown.
     */
    val appVersion: String? = null,
    /**
     * `"<os>/<os-version>"` fragment for the `User-Agent`. Null when not supplied.
     */
    val platformUserAgent: String? = null,
) {
    /**
     * A single shared instance typed as a read-only StateFlow, so through that type it always
     * reports true to every config that passes it as cloudReachable, and it never emits a change.
     */
    companion object {
        /** Convenience for callers that don't have a real reachability source. */
        val ALWAYS_REACHABLE: StateFlow<Boolean> = MutableStateFlow(true)
    }
}
