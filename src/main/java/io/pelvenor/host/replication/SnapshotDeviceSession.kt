/*
 * One device session in a replication snapshot. queueId and expiresAt may be absent from the JSON.
 */
package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotDeviceSession(
    val id: String, val deviceType: String, val tokenHash: String,
    val createdAt: String, val updatedAt: String,
    val queueId: String? = null, val expiresAt: String? = null,
)
