/*
 * Tests printer discovery and USB printing on the desktop. One test advertises a printer over mDNS
 * with JmDNS on a local IPv4 address and waits for the discovery to list it. The other checks the
 * USB printer's results when no USB printer is attached and when the id is malformed.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.eventually
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class PrintersTest {
    @Test
    fun `a printer advertised on the local network is discovered`() = runBlocking<Unit> {
        // The printer answers from this machine's private (RFC 1918) address.
        val address = NetworkInterface.getNetworkInterfaces().asSequence().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }.filterIsInstance<Inet4Address>()
            .first { validateTcpHost(it.hostAddress) == null }
        val advertiser = JmDNS.create(address)
        advertiser.registerService(ServiceInfo.create(DesktopMdnsPrinterDiscovery.SERVICE_TYPE, "Receipt Printer", 9100, ""))
        val discovery = DesktopMdnsPrinterDiscovery()
        discovery.start()
        try {
            // Discovery is asynchronous, so the snapshot is polled for up to 20 000 ms. Candidates
            // are keyed as address:port, here with the advertised port 9100.
            eventually(20_000) { discovery.snapshot().any { it.id == "${address.hostAddress}:9100" } }
            val found = discovery.snapshot().first { it.id == "${address.hostAddress}:9100" }
            assertEquals(DiscoveredCandidate("tcp", "${address.hostAddress}:9100", "Receipt Printer"), found)
        } finally {
            discovery.stop()
            advertiser.close()
        }
    }

    @Test
    fun `without a USB printer a USB job reports no printer`() {
        assertEquals(emptyList(), DesktopUsbPrinterDiscovery.usbPrinters())
        assertEquals(PrintResult(false, "no-printer"), DesktopUsbPrinter().write("1:5", byteArrayOf(1), null))
        // "1:5" has the shape of a USB id but matches no device, while "printer" is refused as an
        // id.
        assertEquals(PrintResult(false, "invalid-usb-id"), DesktopUsbPrinter().write("printer", byteArrayOf(1), null))
    }
}
