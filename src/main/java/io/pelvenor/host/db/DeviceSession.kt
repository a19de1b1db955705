/*
 * Holds one device session's fields; queueId and expiresAt may be null.
 */
package io.pelvenor.host.db

data class DeviceSession(
    val id: String,
    val deviceType: String,
    val tokenHash: String,
    val createdAt: String,
    val updatedAt: String,
    val queueId: String?,
    val expiresAt: String?,
)
