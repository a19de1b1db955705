package io.pelvenor.host.desktop

import kotlinx.serialization.Serializable

/**
 * A printer found by discovery, as the web app's bridge receives it: [kind] `tcp` (id `ip:9100`)
 * or `usb` (id `bus:addr`, with its USB vendor and product ids and serial number).
 */
@Serializable
data class DiscoveredCandidate(
    val kind: String,
    val id: String,
    val label: String,
    val vendorId: Short = 0,
    val productId: Short = 0,
    val serialNumber: String? = null,
)
