package io.pelvenor.host.desktop

import java.nio.ByteBuffer
import java.nio.IntBuffer

import org.slf4j.LoggerFactory
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

/**
 * Writes raw bytes directly to a USB thermal printer via libusb bulk transfer.
 *
 * USB ID format: `"bus:addr"` (e.g. `"1:5"`). Only USB printer-class (class 7)
 * devices are targeted.
 *
 * bulkTransfer uses an 8-second timeout per chunk.
 */
class DesktopUsbPrinter {

    private val log = LoggerFactory.getLogger(DesktopUsbPrinter::class.java)

    companion object {
        private const val USB_CLASS_PRINTER: Byte = 7
        private const val BULK_TRANSFER_TIMEOUT_MS = 8_000
        private const val CHUNK_SIZE = 65_536
    }

    /**
     * Open the USB device identified by [usbId] ("bus:addr"), verify its VID:PID
     * against [expectedVendorId]/[expectedProductId], and bulk-write [bytes].
     *
     * Returns [PrintResult] with one of these failure reasons:
     * - `"invalid-usb-id"` — [usbId] not in "bus:addr" format
     * - `"no-printer"` — no USB device matching bus/addr + printer-class, or VID:PID mismatch
     * - `"transport-error"` — libusb init / open / claim / write failure
     */
    fun write(
        usbId: String,
        bytes: ByteArray,
        expectedVendorId: Short = 0,
        expectedProductId: Short = 0,
    ): PrintResult {
        val parts = usbId.split(":")
        if (parts.size != 2) return PrintResult(false, "invalid-usb-id")
        val busNumber = parts[0].toIntOrNull() ?: return PrintResult(false, "invalid-usb-id")
        val deviceAddress = parts[1].toIntOrNull() ?: return PrintResult(false, "invalid-usb-id")

        val context = Context()
        val initResult = LibUsb.init(context)
        if (initResult != 0) {
            log.warn("LibUsb.init failed: {} — cannot print to USB", initResult)
            return PrintResult(false, "transport-error")
        }

        return try {
            writeWithContext(context, busNumber, deviceAddress, expectedVendorId, expectedProductId, bytes)
        } finally {
            LibUsb.exit(context)
        }
    }

    private fun writeWithContext(
        context: Context,
        busNumber: Int,
        deviceAddress: Int,
        expectedVendorId: Short,
        expectedProductId: Short,
        bytes: ByteArray,
    ): PrintResult {
        val list = DeviceList()
        val count = LibUsb.getDeviceList(context, list)
        if (count < 0) {
            log.warn("USB getDeviceList failed: {}", count)
            return PrintResult(false, "transport-error")
        }
        try {
            val device = list.firstOrNull { dev ->
                LibUsb.getBusNumber(dev) == busNumber && LibUsb.getDeviceAddress(dev) == deviceAddress
            } ?: return PrintResult(false, "no-printer")

            // VID:PID cross-check: if the caller supplied specific IDs, ensure the
            // device at bus:addr has the expected vendor and product.
            if (expectedVendorId.toInt() != 0 || expectedProductId.toInt() != 0) {
                val desc = DeviceDescriptor()
                val rc = LibUsb.getDeviceDescriptor(device, desc)
                if (rc == 0 && (desc.idVendor() != expectedVendorId || desc.idProduct() != expectedProductId)) {
                    log.warn(
                        "USB VID:PID mismatch — expected {}:{}, found {}:{}; aborting",
                        "%04x".format(expectedVendorId.toInt() and 0xFFFF),
                        "%04x".format(expectedProductId.toInt() and 0xFFFF),
                        "%04x".format(desc.idVendor().toInt() and 0xFFFF),
                        "%04x".format(desc.idProduct().toInt() and 0xFFFF),
                    )
                    return PrintResult(false, "no-printer")
                }
            }

            return writeToDevice(device, bytes)
        } finally {
            LibUsb.freeDeviceList(list, true)
        }
    }

    private fun writeToDevice(device: Device, bytes: ByteArray): PrintResult {
        // Find printer interface + OUT endpoint
        val endpointInfo = findPrinterEndpoint(device) ?: return PrintResult(false, "no-printer")
        val (interfaceNumber, endpointAddress) = endpointInfo

        val handle = DeviceHandle()
        val openResult = LibUsb.open(device, handle)
        if (openResult != 0) {
            log.warn("USB open failed: {}", openResult)
            return PrintResult(false, "transport-error")
        }
        try {
            // Detach an active kernel driver from the interface before claiming it,
            // on platforms where libusb supports detaching.
            if (LibUsb.hasCapability(LibUsb.CAP_SUPPORTS_DETACH_KERNEL_DRIVER)) {
                if (LibUsb.kernelDriverActive(handle, interfaceNumber) == 1) {
                    LibUsb.detachKernelDriver(handle, interfaceNumber)
                }
            }
            val claimResult = LibUsb.claimInterface(handle, interfaceNumber)
            if (claimResult != 0) {
                log.warn("USB claimInterface failed: {}", claimResult)
                return PrintResult(false, "transport-error")
            }
            try {
                return bulkWrite(handle, endpointAddress, bytes)
            } finally {
                LibUsb.releaseInterface(handle, interfaceNumber)
            }
        } catch (e: LibUsbException) {
            log.warn("USB write error: {} — {}", e.errorCode, e.message)
            return PrintResult(false, "transport-error")
        } catch (e: Exception) {
            log.warn("USB write unexpected error: {}", e.message)
            return PrintResult(false, "transport-error")
        } finally {
            LibUsb.close(handle)
        }
    }

    private fun bulkWrite(handle: DeviceHandle, endpoint: Byte, bytes: ByteArray): PrintResult {
        // No retry: a failed transfer or a zero-byte stall is treated as a hard failure.
        var offset = 0
        while (offset < bytes.size) {
            val chunkLen = minOf(CHUNK_SIZE, bytes.size - offset)
            val chunk = ByteBuffer.allocateDirect(chunkLen)
            chunk.put(bytes, offset, chunkLen)
            chunk.rewind()
            val actualBuf = IntBuffer.allocate(1)
            val result = LibUsb.bulkTransfer(handle, endpoint, chunk, actualBuf, BULK_TRANSFER_TIMEOUT_MS.toLong())
            if (result != LibUsb.SUCCESS) {
                log.warn("USB bulkTransfer failed: {}", result)
                return PrintResult(false, "transport-error")
            }
            val n = actualBuf.get(0)
            if (n <= 0) {
                log.warn("USB bulkTransfer stalled (0 bytes transferred) at offset {}", offset)
                return PrintResult(false, "transport-error")
            }
            offset += n
        }
        return PrintResult(true)
    }

    private fun findPrinterEndpoint(device: Device): Pair<Int, Byte>? {
        val configDesc = org.usb4java.ConfigDescriptor()
        val rc = LibUsb.getActiveConfigDescriptor(device, configDesc)
        if (rc != LibUsb.SUCCESS) return null
        try {
            return findPrinterEndpointInConfig(configDesc)
        } finally {
            LibUsb.freeConfigDescriptor(configDesc)
        }
    }

    private fun findPrinterEndpointInConfig(configDesc: org.usb4java.ConfigDescriptor): Pair<Int, Byte>? {
        for (ifIdx in 0 until configDesc.bNumInterfaces()) {
            val iface = configDesc.iface()[ifIdx]
            for (altIdx in 0 until iface.numAltsetting()) {
                val ifaceDesc = iface.altsetting()[altIdx]
                if (ifaceDesc.bInterfaceClass() == USB_CLASS_PRINTER) {
                    val interfaceNumber = ifaceDesc.bInterfaceNumber().toInt()
                    for (epIdx in 0 until ifaceDesc.bNumEndpoints()) {
                        val ep = ifaceDesc.endpoint()[epIdx]
                        val transferType = ep.bmAttributes().toInt() and 0x3
                        val isOut = (ep.bEndpointAddress().toInt() and 0x80) == 0
                        if (transferType == LibUsb.TRANSFER_TYPE_BULK.toInt() && isOut) {
                            return Pair(interfaceNumber, ep.bEndpointAddress())
                        }
                    }
                }
            }
        }
        return null
    }
}
