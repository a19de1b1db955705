/*
 * Validates a serializable local configuration through a single predicate that turns any parse
 * failure into false instead of throwing.
 */
package io.pelvenor.host

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class NativeLocalConfiguration(
    val id: String,
    val locationId: String,
    val clusterId: String,
    val canHostBackup: Boolean,
    val memberIds: List<String>,
    val validUntil: String? = null,
    val hosts: List<NativeHostIdentity>,
    val clientProofKey: String,
    val authenticationKey: String? = null,
    val storageBinding: NativeStorageBinding? = null,
    val standalone: Boolean = false
) {
    /**
     * True only if every rule holds; now is in epoch milliseconds, so a validUntil equal to now
     * already counts as expired.
     */
    fun isValid(now: Long = System.currentTimeMillis()): Boolean = runCatching {
        // Parsed only for its exception: a clusterId that is not a UUID fails even when standalone
        // is true.
        UUID.fromString(clusterId)
        // Member counts must be odd within 1..9, so 3 passes and 4 fails; a standalone binding
        // must carry a null clusterId, and backup hosting needs an issued binding if one is
        // present, a lowercase 64-hex authenticationKey and a host whose id equals id.
        id.isNotBlank() && locationId.isNotBlank() &&
            memberIds.size in 1..9 &&
            memberIds.size % 2 == 1 &&
            memberIds.toSet().size == memberIds.size &&
            hosts.map { host -> host.id }.toSet().size == hosts.size &&
            hosts.all { host -> host.id in memberIds } &&
            (
                storageBinding == null ||
                    (
                        storageBinding.sessionId == id &&
                            storageBinding.locationId == locationId &&
                            storageBinding.clusterId == (if (standalone) null else clusterId) &&
                            (!canHostBackup || storageBinding.issued)
                    )
            ) &&
            clientProofKey.matches(Regex("[0-9a-f]{64}")) &&
            (
                !canHostBackup ||
                    (
                        authenticationKey != null &&
                            authenticationKey.matches(Regex("[0-9a-f]{64}")) &&
                            hosts.any { host -> host.id == id }
                    )
            ) &&
            (validUntil == null || Instant.parse(validUntil).toEpochMilli() > now)
    }.getOrDefault(false)
}
