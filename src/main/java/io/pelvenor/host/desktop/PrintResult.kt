/*
 * Outcome of one print attempt: success flag, optional reason, optional USB device snapshot.
 */
package io.pelvenor.host.desktop

data class PrintResult(
    val ok: Boolean,
    val reason: String? = null,
    val usbDevice: UsbDeviceSnapshot? = null,
)
