package io.pelvenor.host.desktop

import org.slf4j.LoggerFactory
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

/**
 * Enumerates USB printer-class devices (class code 7) via libusb.
 *
 * Only devices whose active configuration exposes at least one interface with
 * bInterfaceClass = LIBUSB_CLASS_PRINTER (7) are returned. The
 * [DiscoveredCandidate.id] is formatted as `"bus:address"`.
 */
object DesktopUsbPrinterDiscovery {

    private val log = LoggerFactory.getLogger(DesktopUsbPrinterDiscovery::class.java)

    private const val USB_CLASS_PRINTER: Byte = 7

    /**
     * Enumerate all USB printer-class devices via libusb.
     * Returns an empty list if libusb cannot be initialised (e.g. no libusb on
     * the system, init error) or if no printer-class devices are connected.
     */
    fun usbPrinters(): List<DiscoveredCandidate> {
        // Any libusb failure during setup or enumeration is treated as
        // "USB unavailable" and returns empty.
        val context = try {
            Context()
        } catch (t: Throwable) {
            log.warn("USB: Context() failed ({}) — USB discovery unavailable", t.message, t)
            return emptyList()
        }
        val initOk = try {
            LibUsb.init(context)
        } catch (t: Throwable) {
            log.warn("USB: LibUsb.init threw ({}) — USB discovery unavailable", t.message, t)
            return emptyList()
        }
        if (initOk != LibUsb.SUCCESS) {
            log.warn("USB: LibUsb.init failed: {} — USB discovery unavailable", initOk)
            return emptyList()
        }
        val printers = try {
            enumerate(context)
        } catch (e: LibUsbException) {
            log.warn("USB: enumeration error: {} — {}", e.errorCode, e.message)
            emptyList()
        } catch (t: Throwable) {
            log.warn("USB: enumeration unexpected error ({}): {}", t::class.simpleName, t.message, t)
            emptyList()
        } finally {
            try { LibUsb.exit(context) } catch (_: Throwable) {}
        }
        log.info("USB: found {} class-7 printer(s)", printers.size)
        printers.forEach { c ->
            log.debug("USB: printer id={} label={} vid={} pid={}", c.id, c.label,
                "%04x".format(c.vendorId.toInt() and 0xFFFF),
                "%04x".format(c.productId.toInt() and 0xFFFF))
        }
        return printers
    }

    private fun enumerate(context: Context): List<DiscoveredCandidate> {
        val list = DeviceList()
        val count = LibUsb.getDeviceList(context, list)
        if (count < 0) throw LibUsbException("getDeviceList failed", count)
        try {
            return list.mapNotNull { device -> toCandidateIfPrinter(device) }
        } finally {
            LibUsb.freeDeviceList(list, true)
        }
    }

    private fun toCandidateIfPrinter(device: Device): DiscoveredCandidate? {
        val desc = DeviceDescriptor()
        val rc = LibUsb.getDeviceDescriptor(device, desc)
        if (rc != LibUsb.SUCCESS) return null

        if (!hasPrinterInterface(device)) return null

        val bus = LibUsb.getBusNumber(device)
        val address = LibUsb.getDeviceAddress(device)
        val usbId = "$bus:$address"
        val label = buildLabel(device, desc)
        return DiscoveredCandidate(
            "usb",
            usbId,
            label,
            desc.idVendor(),
            desc.idProduct(),
        )
    }

    private fun hasPrinterInterface(device: Device): Boolean {
        val configDesc = org.usb4java.ConfigDescriptor()
        val rc = LibUsb.getActiveConfigDescriptor(device, configDesc)
        if (rc != LibUsb.SUCCESS) return false
        try {
            return (0 until configDesc.bNumInterfaces()).any { ifIdx ->
                val iface = configDesc.iface()[ifIdx]
                (0 until iface.numAltsetting()).any { altIdx ->
                    iface.altsetting()[altIdx].bInterfaceClass() == USB_CLASS_PRINTER
                }
            }
        } finally {
            LibUsb.freeConfigDescriptor(configDesc)
        }
    }

    private fun buildLabel(device: Device, desc: DeviceDescriptor): String {
        val handle = DeviceHandle()
        val openRc = LibUsb.open(device, handle)
        if (openRc != LibUsb.SUCCESS) {
            return "USB Printer (${(desc.idVendor().toInt() and 0xFFFF).toString(16)}:${(desc.idProduct().toInt() and 0xFFFF).toString(16)})"
        }
        try {
            val mfr  = readStringDesc(handle, desc.iManufacturer())
            val prod = readStringDesc(handle, desc.iProduct())
            return when {
                mfr.isNotBlank() && prod.isNotBlank() -> "$mfr $prod"
                prod.isNotBlank() -> prod
                mfr.isNotBlank()  -> mfr
                else              -> "USB Printer"
            }.take(128)
        } finally {
            LibUsb.close(handle)
        }
    }

    private fun readStringDesc(handle: DeviceHandle, index: Byte): String {
        if (index == 0.toByte()) return ""
        return try {
            LibUsb.getStringDescriptor(handle, index)?.trim() ?: ""
        } catch (_: Exception) { "" }
    }
}
