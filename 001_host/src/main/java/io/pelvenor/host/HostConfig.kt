package io.pelvenor.host

import io.pelvenor.host.db.DriverFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Configuration for the host process.
 *
 * @property port TCP port the server binds to.
 * @property deviceSessionId Identity of this device session.
 * @property driverFactory Platform-specific database driver factory.
 * @property advertiseMdns Whether to advertise via mDNS on the LAN.
 * @property serviceInstance mDNS instance name.
 * @property cloudBaseUrl Optional upstream cloud base URL. When null, the host
 *   runs purely local-mode.
 * @property hostPriority Optional local priority advertised to paired peers.
 * @property cloudReachable Optional cloud-reachability signal; see [ALWAYS_REACHABLE].
 * @property replicationBearerToken Optional bearer token the host presents on its
 *   own outbound replication calls.
 * @property cloudBearerToken Optional live bearer token for cloud calls.
 * @property appVersion Optional version string reported by the host.
 */
data class HostConfig(
    val port: Int = 8787,
    val deviceSessionId: String,
    val driverFactory: DriverFactory,
    val advertiseMdns: Boolean = true,
    val serviceInstance: String = "pelvenor-host",
    val cloudBaseUrl: String? = null,
    val hostPriority: Int? = null,
    val cloudReachable: StateFlow<Boolean>? = null,
    val replicationBearerToken: String? = null,
    val cloudBearerToken: StateFlow<String?>? = null,
    val appVersion: String? = null,
) {
    companion object {
        /**
         * Convenience value: a reachability flow that always reports the cloud
         * as reachable.
         */
        val ALWAYS_REACHABLE: StateFlow<Boolean> = MutableStateFlow(true)
    }
}
