package io.pelvenor.host.desktop

/** One enumerated USB device, reduced to what printer resolution needs. */
data class UsbDeviceSnapshot(
    val busNumber: Int,
    val deviceAddress: Int,
    val vendorId: Int,
    val productId: Int,
    val serialNumber: String?,
    val isPrinter: Boolean,
)
