package io.pelvenor.host

import kotlinx.serialization.Serializable

/**
 * The cloud's binding of this host's writer storage: which local database (its storage birth)
 * may write for the session in which period. [writer] is set once the cloud has issued the grant.
 */
@Serializable
data class NativeStorageBinding(
    val sessionId: String,
    val locationId: String,
    val clusterId: String? = null,
    val periodId: String,
    val storageBirthId: String,
    val authorityRevision: Long,
    val writer: Boolean = false,
) {
    /** The database identity: `<cluster or session>:<session>`, as the inventory keys it. */
    val identity: String get() = "${clusterId ?: sessionId}:$sessionId"

    /** Whether the cloud has issued the writer grant. */
    val issued: Boolean get() = writer
}
