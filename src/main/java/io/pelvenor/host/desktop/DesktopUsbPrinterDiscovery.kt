/*
 * Finds USB devices that expose a printer-class interface through usb4java and turns each one into
 * a DiscoveredCandidate. usbPrinters creates and initializes a libusb context, then enumerates
 * devices. It keeps those whose active configuration has an interface of class 7 and reads their
 * manufacturer, product and serial strings. The context is exited in a finally block once init has
 * succeeded. The requireAvailable flag decides at each step whether a libusb failure is thrown or
 * is logged and turned into an empty list or a skipped device.
 */
package io.pelvenor.host.desktop

import org.slf4j.LoggerFactory
import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

internal object DesktopUsbPrinterDiscovery {
    private val log = LoggerFactory.getLogger(DesktopUsbPrinterDiscovery::class.java)

    /**
     * Compared against the interface class of every alternate setting; the device-level class in
     * the device descriptor is never consulted.
     */
    private const val USB_CLASS_PRINTER: Byte = 0x07
    private const val LIBUSB_SUCCESS = 0

    /**
     * With requireAvailable false, every failure ends in an empty list; with true, the caught
     * exception is rethrown, or a LibUsbException carrying the libusb status code is thrown.
     */
    fun usbPrinters(requireAvailable: Boolean = false): List<DiscoveredCandidate> {
        val context = try {
            Context()
        } catch (t: Throwable) {
            if (requireAvailable) throw t
            log.warn("USB: Context() failed ({}) — USB discovery unavailable", t.message, t)
            return emptyList()
        }
        val initResult = try {
            LibUsb.init(context)
        } catch (t: Throwable) {
            if (requireAvailable) throw t
            log.warn("USB: LibUsb.init threw ({}) — USB discovery unavailable", t.message, t)
            return emptyList()
        }
        // init reports failure through its return code as well as by throwing, so a nonzero status
        // is handled separately from the catches above.
        if (initResult != LIBUSB_SUCCESS) {
            if (requireAvailable) throw LibUsbException("USB verification init failed", initResult)
            log.warn("USB: LibUsb.init failed: {} — USB discovery unavailable", initResult)
            return emptyList()
        }
        return try {
            try {
                enumerate(context, requireAvailable)
            } catch (e: LibUsbException) {
                if (requireAvailable) throw e
                log.warn("USB: enumeration error: {} — {}", e.errorCode, e.message)
                emptyList()
            } catch (t: Throwable) {
                if (requireAvailable) throw t
                log.warn("USB: enumeration unexpected error ({}): {}", t::class.simpleName, t.message, t)
                emptyList()
            }
        } finally {
            // Runs whatever enumeration produced; when requireAvailable is true, an exit failure
            // is thrown and replaces both the list and any exception already in flight.
            try {
                LibUsb.exit(context)
            } catch (t: Throwable) {
                if (requireAvailable) throw t
            }
        }.also { printers ->
            log.info("USB: found {} class-7 printer(s)", printers.size)
            // Masking with 0xFFFF turns the signed Short into its unsigned value, so a stored -1
            // prints as ffff rather than as a negative number.
            printers.forEach { p ->
                log.debug("USB: printer id={} label={} vid={} pid={}",
                    p.id, p.label, "%04x".format(p.vendorId.toInt() and 0xFFFF), "%04x".format(p.productId.toInt() and 0xFFFF))
            }
        }
    }

    private fun enumerate(context: Context, requireAvailable: Boolean): List<DiscoveredCandidate> {
        val deviceList = DeviceList()
        val count = LibUsb.getDeviceList(context, deviceList)
        // A negative result is a libusb error code; zero or more is the device count.
        if (count < 0) throw LibUsbException("getDeviceList failed", count)
        return try {
            deviceList.mapNotNull { device ->
                toCandidateIfPrinter(device, requireAvailable)
            }
        } finally {
            // Passing true unreferences each device, so Device objects must not outlive this call;
            // candidates keep only copied values.
            LibUsb.freeDeviceList(deviceList, true)
        }
    }

    /**
     * Returns null for a device whose descriptor cannot be read (when not required) or that has no
     * printer interface.
     */
    private fun toCandidateIfPrinter(device: Device, requireAvailable: Boolean): DiscoveredCandidate? {
        val descriptor = DeviceDescriptor()
        val descResult = LibUsb.getDeviceDescriptor(device, descriptor)
        if (descResult != LIBUSB_SUCCESS) {
            if (requireAvailable) throw LibUsbException("USB verification device descriptor failed", descResult)
            return null
        }

        if (!hasPrinterInterface(device, requireAvailable)) return null

        val busNumber = LibUsb.getBusNumber(device)
        val deviceAddress = LibUsb.getDeviceAddress(device)
        // Bus number and address joined by a colon; for example, bus 1 address 5 gives "1:5".
        val id = "$busNumber:$deviceAddress"

        val strings = readDeviceStrings(device, descriptor)

        return DiscoveredCandidate(
            kind = "usb",
            id = id,
            label = strings.label,
            vendorId = descriptor.idVendor(),
            productId = descriptor.idProduct(),
            serialNumber = strings.serialNumber,
        )
    }

    /**
     * Returns true as soon as any alternate setting of any interface in the active configuration
     * has class 7.
     */
    internal fun hasPrinterInterface(device: Device, requireAvailable: Boolean = false): Boolean {
        val configDescriptor = ConfigDescriptor()
        val result = LibUsb.getActiveConfigDescriptor(device, configDescriptor)
        // Device is not configured: no interfaces to inspect.
        if (result == LibUsb.ERROR_NOT_FOUND) return false
        if (result != LIBUSB_SUCCESS) {
            if (requireAvailable) throw LibUsbException("USB verification active configuration failed", result)
            return false
        }
        return try {
            (0 until configDescriptor.bNumInterfaces()).any { ifIdx ->
                val iface = configDescriptor.iface()[ifIdx]
                (0 until iface.numAltsetting()).any { altIdx ->
                    val descriptor = iface.altsetting()[altIdx]
                    descriptor.bInterfaceClass() == USB_CLASS_PRINTER
                }
            }
        } finally {
            // Frees the descriptor even if the interface scan throws.
            LibUsb.freeConfigDescriptor(configDescriptor)
        }
    }

    private fun readDeviceStrings(device: Device, descriptor: DeviceDescriptor): DeviceStrings {
        val handle = DeviceHandle()
        val openResult = LibUsb.open(device, handle)
        // When the device cannot be opened, the label falls back to unpadded hex ids; for example,
        // vendor 0x04b8 and product 0x0005 give "USB Printer (4b8:5)".
        if (openResult != LIBUSB_SUCCESS) {
            val vid = (descriptor.idVendor().toInt() and 0xFFFF).toString(16)
            val pid = (descriptor.idProduct().toInt() and 0xFFFF).toString(16)
            val fallback = "USB Printer ($vid:$pid)"
            return DeviceStrings(label = fallback, serialNumber = null)
        }
        return try {
            val manufacturer = readStringDesc(handle, descriptor.iManufacturer())
            val product = readStringDesc(handle, descriptor.iProduct())
            // Both strings present gives "Maker Model", one alone gives just that one, and none
            // gives the generic "USB Printer".
            val label = when {
                manufacturer.isNotBlank() && product.isNotBlank() -> "$manufacturer $product"
                product.isNotBlank() -> product
                manufacturer.isNotBlank() -> manufacturer
                else -> "USB Printer"
            }.take(128)
            // A blank or unreadable serial becomes null instead of an empty string.
            val serialNumber = readStringDesc(handle, descriptor.iSerialNumber()).ifBlank { null }
            DeviceStrings(label = label, serialNumber = serialNumber)
        } finally {
            LibUsb.close(handle)
        }
    }

    internal fun readSerialNumber(device: Device, descriptor: DeviceDescriptor): String? {
        // A serial index of zero means the device declares no serial string, so the device is not
        // opened at all.
        if (descriptor.iSerialNumber() == 0.toByte()) return null
        val handle = DeviceHandle()
        if (LibUsb.open(device, handle) != LIBUSB_SUCCESS) return null
        return try {
            readStringDesc(handle, descriptor.iSerialNumber()).ifBlank { null }
        } finally {
            LibUsb.close(handle)
        }
    }

    private fun readStringDesc(handle: DeviceHandle, index: Byte): String {
        // Index 0 means no string descriptor; read failures also yield "", so callers treat blank
        // as absent.
        if (index == 0.toByte()) return ""
        return try {
            LibUsb.getStringDescriptor(handle, index)?.trim()?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Carries the label and optional serial read from one open handle.
     */
    private data class DeviceStrings(val label: String, val serialNumber: String?)
}
