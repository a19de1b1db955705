/*
 * Validates quorum host settings on construction, so an invalid configuration throws instead of
 * being created.
 */
package io.pelvenor.host.election

import java.util.UUID

data class QuorumHostConfig(val clusterId: String, val memberIds: Set<String>, val authenticationKey: String,
    val authorizedIds: Set<String> = memberIds, val peerOrigin: (String) -> String?) {
    /**
     * The cluster id must parse as a UUID; the member count must be odd, from 1 to 9, so 4 throws.
     */
    init { UUID.fromString(clusterId); require(memberIds.size in 1..9 && memberIds.size % 2 == 1)
        // The key must be exactly 64 lowercase hex characters, and every authorized id must be a
        // member.
        require(Regex("[0-9a-f]{64}").matches(authenticationKey)); require(authorizedIds.all { it in memberIds })
    }
}
