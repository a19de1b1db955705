package io.pelvenor.host.db

/**
 * A storage grant.
 */
data class StorageGrant(
    /** The granted period, if any. */
    val grantedPeriodId: String?,
)
