package io.pelvenor.host.desktop

import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.slf4j.LoggerFactory
import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.EndpointDescriptor
import org.usb4java.InterfaceDescriptor
import org.usb4java.LibUsb

/**
 * USB printer output on desktop using usb4java.
 * Workflow: find device by bus:address → open config descriptor →
 * detach kernel driver → claim interface → bulk transfer → release.
 */
class DesktopUsbPrinter {

    private val log = LoggerFactory.getLogger(DesktopUsbPrinter::class.java)

    companion object {
        // USB interface class code for printers.
        private const val USB_CLASS_PRINTER: Byte = 7
        private const val LIBUSB_SUCCESS = 0
        // The timeout applies per chunk, not per job, so a job of n chunks can take up to n × 8 s.
        private const val BULK_TRANSFER_TIMEOUT_MS = 8_000
        // For example, 150,000 bytes go out as 65,536 + 65,536 + 18,928.
        private const val TRANSFER_CHUNK_SIZE = 65_536

        private const val REASON_INVALID_USB_ID = "invalid-usb-id"
        private const val REASON_TRANSPORT_ERROR = "transport-error"
        private const val REASON_NO_PRINTER = "no-printer"
    }

    /**
     * Failures come back as a PrintResult reason rather than an exception. "3:x" or "1:2:3" give
     * invalid-usb-id. Each call creates and tears down its own libusb context.
     */
    fun write(usbId: String, bytes: ByteArray, identity: UsbPrinterIdentity?): PrintResult {
        val parts = usbId.split(":")
        if (parts.size != 2) return PrintResult(ok = false, reason = REASON_INVALID_USB_ID)
        val busNumber = parts[0].toIntOrNull() ?: return PrintResult(ok = false, reason = REASON_INVALID_USB_ID)
        val deviceAddress = parts[1].toIntOrNull() ?: return PrintResult(ok = false, reason = REASON_INVALID_USB_ID)

        val ctx = Context()
        // init runs before the try, so a failed init returns without calling LibUsb.exit on a
        // context that never started.
        val initResult = LibUsb.init(ctx)
        if (initResult != LIBUSB_SUCCESS) {
            log.warn("LibUsb.init failed: {} — cannot print to USB", initResult)
            return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        }
        return try {
            writeWithContext(ctx, busNumber, deviceAddress, identity, bytes)
        } catch (e: Exception) {
            log.warn("USB print to {} failed: {}", usbId, e.message)
            PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        } finally {
            // This runs after writeWithContext's own finally has freed the device list, so the
            // devices are released before the context.
            LibUsb.exit(ctx)
        }
    }

    private fun writeWithContext(
        ctx: Context,
        busNumber: Int,
        deviceAddress: Int,
        identity: UsbPrinterIdentity?,
        bytes: ByteArray,
    ): PrintResult {
        val deviceList = org.usb4java.DeviceList()
        val listResult = LibUsb.getDeviceList(ctx, deviceList)
        if (listResult < 0) {
            log.warn("USB getDeviceList failed: {}", listResult)
            return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        }
        return try {
            // Describe every device once, then hand the snapshots to the
            // address-first / identity-fallback resolver ([resolveUsbPrinter]).
            // The serial numbers read while describing are what tell two
            // identical printers apart.
            val candidates = mutableListOf<Pair<UsbDeviceSnapshot, org.usb4java.Device>>()
            // A device that snapshotOf cannot describe is skipped instead of aborting the scan.
            for (device in deviceList) {
                val snapshot = snapshotOf(device, identity, busNumber, deviceAddress) ?: continue
                candidates.add(snapshot to device)
            }

            when (val resolved = resolveUsbPrinter(busNumber, deviceAddress, identity, candidates.map { it.first })) {
                is UsbPrinterResolution.Found -> {
                    val match = resolved.device
                    if (match.busNumber != busNumber || match.deviceAddress != deviceAddress) {
                        // The printer re-enumerated at a new address. Print to
                        // it where it is now rather than to a route that no
                        // longer exists.
                        log.info(
                            "USB printer moved from {}:{} to {}:{}; printing to the new address",
                            busNumber, deviceAddress, match.busNumber, match.deviceAddress,
                        )
                    }
                    // This relies on the resolver returning one of the snapshots passed in.
                    // Otherwise first throws, and write reports transport-error.
                    val usb = candidates.first { it.first == match }.second
                    val result = writeToDevice(usb, bytes)
                    // On success the result carries the device actually printed to, so callers can
                    // see a changed address.
                    if (result.ok) result.copy(usbDevice = match) else result
                }
                UsbPrinterResolution.Ambiguous -> {
                    // Printing to a guess would route the receipt to a possibly
                    // different printer to the one the user configured. Refuse.
                    log.warn(
                        "USB printer {}:{} not found and several devices match its identity; not guessing",
                        busNumber, deviceAddress,
                    )
                    PrintResult(ok = false, reason = REASON_NO_PRINTER)
                }
                UsbPrinterResolution.NotFound ->
                    PrintResult(ok = false, reason = REASON_NO_PRINTER)
            }
        } finally {
            // The true argument unreferences the devices. That is only done once writeToDevice has
            // finished with the matched device.
            LibUsb.freeDeviceList(deviceList, true)
        }
    }

    /**
     * Reduce a USB device to what the resolver needs to match it to a configured
     * printer. Returns null for any device that is not (still) describable, so a
     * device that vanished mid-scan does not abort the others.
     *
     * The serial is only read when it could matter: the device is a printer, and
     * either matches by vendor and product an identity that carries a serial, or,
     * with no identity given, sits at the address we were given. Reading it costs
     * control transfers to the device, so a plain printer at another address is
     * left alone.
     */
    private fun snapshotOf(
        device: org.usb4java.Device,
        identity: UsbPrinterIdentity?,
        busNumber: Int,
        deviceAddress: Int,
    ): UsbDeviceSnapshot? {
        val desc = DeviceDescriptor()
        if (LibUsb.getDeviceDescriptor(device, desc) != 0) return null
        // Masking turns the signed short into 0..65535 before comparing with the identity; a raw
        // value of -1 becomes 65535.
        val vendorId = desc.idVendor().toInt() and 0xFFFF
        val productId = desc.idProduct().toInt() and 0xFFFF
        val bus = LibUsb.getBusNumber(device)
        val address = LibUsb.getDeviceAddress(device)
        val isPrinter = DesktopUsbPrinterDiscovery.hasPrinterInterface(device)

        val serial = if (isPrinter) {
            val couldMatchByIdentity = identity != null &&
                identity.serialNumber != null &&
                vendorId == identity.vendorId &&
                productId == identity.productId
            // With no identity, only the device at the configured bus:address gets its serial
            // read.
            val isAtOriginalSlot = identity == null && bus == busNumber && address == deviceAddress
            if (couldMatchByIdentity || isAtOriginalSlot) {
                DesktopUsbPrinterDiscovery.readSerialNumber(device, desc)
            } else null
        } else null

        return UsbDeviceSnapshot(bus, address, vendorId, productId, serial, isPrinter)
    }

    /**
     * Send bytes to a USB printer endpoint. Returns a PrintResult rather
     * than throwing.
     */
    private fun writeToDevice(device: org.usb4java.Device, bytes: ByteArray): PrintResult {
        // The endpoint is looked up first, so a device without a printer-class bulk OUT endpoint
        // is never opened.
        val configResultPair = findPrinterEndpoint(device) ?: return PrintResult(ok = false, reason = REASON_NO_PRINTER)
        val (interfaceNumber, endpointAddress) = configResultPair

        val handleOut = DeviceHandle()
        val openResult = LibUsb.open(device, handleOut)
        if (openResult != LIBUSB_SUCCESS) {
            log.warn("USB open failed: {}", openResult)
            return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        }
        return try {
            // Detaching is skipped where libusb lacks the capability; any resulting conflict shows
            // up as a failed claim.
            if (LibUsb.hasCapability(LibUsb.CAP_SUPPORTS_DETACH_KERNEL_DRIVER)) {
                if (LibUsb.kernelDriverActive(handleOut, interfaceNumber) == 1) {
                    LibUsb.detachKernelDriver(handleOut, interfaceNumber)
                }
            }
            // A failed claim returns from inside the try. close still runs in finally, but
            // releaseInterface is skipped because nothing was claimed.
            val claimResult = LibUsb.claimInterface(handleOut, interfaceNumber)
            if (claimResult != LIBUSB_SUCCESS) {
                log.warn("USB claimInterface failed: {}", claimResult)
                return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
            }
            try {
                // bulkWrite's PrintResult becomes the value of the whole try.
                bulkWrite(handleOut, endpointAddress, bytes)
            } finally {
                LibUsb.releaseInterface(handleOut, interfaceNumber)
            }
        } catch (e: org.usb4java.LibUsbException) {
            log.warn("USB write error: {} — {}", e.errorCode, e.message)
            PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        } catch (e: Exception) {
            log.warn("USB write unexpected error: {}", e.message)
            PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
        } finally {
            LibUsb.close(handleOut)
        }
    }

    /**
     * An empty array skips the loop and reports ok without any transfer. offset advances by the
     * count actually sent, so after a partial transfer the next chunk starts where the device
     * stopped.
     */
    private fun bulkWrite(handle: DeviceHandle, endpoint: Byte, bytes: ByteArray): PrintResult {
        var offset = 0
        while (offset < bytes.size) {
            val chunkLen = minOf(TRANSFER_CHUNK_SIZE, bytes.size - offset)
            val buffer = ByteBuffer.allocateDirect(chunkLen).apply {
                put(bytes, offset, chunkLen)
                rewind()
            }
            val transferred = IntBuffer.allocate(1)
            val result = LibUsb.bulkTransfer(
                handle,
                endpoint,
                buffer,
                transferred,
                BULK_TRANSFER_TIMEOUT_MS.toLong(),
            )
            if (result != LIBUSB_SUCCESS) {
                log.warn("USB bulkTransfer failed: {}", result)
                return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
            }
            val actual = transferred[0]
            // Without this check, a transfer that reports 0 bytes would repeat the same chunk
            // forever.
            if (actual <= 0) {
                log.warn("USB bulkTransfer stalled (0 bytes transferred) at offset {}", offset)
                return PrintResult(ok = false, reason = REASON_TRANSPORT_ERROR)
            }
            offset += actual
        }
        return PrintResult(ok = true)
    }

    /**
     * Find the first bulk OUT endpoint on a printer-class interface.
     * Returns (interfaceNumber, endpointAddress) or null if not found.
     */
    private fun findPrinterEndpoint(device: org.usb4java.Device): Pair<Int, Byte>? {
        val configDescriptor = ConfigDescriptor()
        val getConfigResult = LibUsb.getActiveConfigDescriptor(device, configDescriptor)
        if (getConfigResult != LIBUSB_SUCCESS) return null
        return try {
            findPrinterEndpointInConfig(configDescriptor)
        } finally {
            LibUsb.freeConfigDescriptor(configDescriptor)
        }
    }

    private fun findPrinterEndpointInConfig(
        configDescriptor: org.usb4java.ConfigDescriptor,
    ): Pair<Int, Byte>? {
        for (ifIdx in 0 until configDescriptor.bNumInterfaces().toInt()) {
            val iface = configDescriptor.iface()[ifIdx]
            for (altIdx in 0 until iface.numAltsetting()) {
                val ifaceDesc: InterfaceDescriptor = iface.altsetting()[altIdx]
                if (ifaceDesc.bInterfaceClass() != USB_CLASS_PRINTER) continue
                val interfaceNumber = ifaceDesc.bInterfaceNumber().toInt()
                for (epIdx in 0 until ifaceDesc.bNumEndpoints().toInt()) {
                    val epDesc: EndpointDescriptor = ifaceDesc.endpoint()[epIdx]
                    // The low two bits of bmAttributes give the transfer type, where 2 means bulk.
                    // Bit 7 of the address gives the direction, where 0 means OUT. Only the first
                    // such endpoint is used.
                    val endpointAttrs = epDesc.bmAttributes().toInt() and 0x03
                    val direction = epDesc.bEndpointAddress().toInt() and 0x80
                    if (endpointAttrs == 0x02 && direction == 0x00) {
                        return Pair(interfaceNumber, epDesc.bEndpointAddress())
                    }
                }
            }
        }
        return null
    }
}
