package io.pelvenor.host.replication

/**
 * Bearer-token validation strategy for the replication receiver.
 */
interface ReplicationAuth {
    /**
     * Returns `true` if the supplied bearer token authenticates,
     * `false` otherwise.
     */
    fun validate(token: String): Boolean
}
