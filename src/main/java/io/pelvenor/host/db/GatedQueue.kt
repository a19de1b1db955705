/*
 * Plain data holder for one GatedQueue row, keyed by queueId.
 */
package io.pelvenor.host.db

data class GatedQueue(
    val queueId: String
)
