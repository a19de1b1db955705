package io.pelvenor.host.desktop

/** Outcome of resolving a stored USB printer binding against the devices present. */
sealed class UsbPrinterResolution {
    /**
     * Carries the device the binding resolved to.
     */
    data class Found(val device: UsbDeviceSnapshot) : UsbPrinterResolution()

    /** Several devices match the bound identity and none sits at the stored address. */
    data object Ambiguous : UsbPrinterResolution()

    /**
     * No present device matches the binding.
     */
    data object NotFound : UsbPrinterResolution()
}
