package io.pelvenor.host.desktop

import kotlinx.serialization.Serializable

/** The USB descriptor identity a printer binding is sealed to: vendor, product and, when it has one, serial. */
@Serializable
data class UsbPrinterIdentity(
    val vendorId: Int,
    val productId: Int,
    val serialNumber: String? = null,
)
