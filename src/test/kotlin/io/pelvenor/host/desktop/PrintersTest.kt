package io.pelvenor.host.desktop

import io.pelvenor.host.eventually
import io.pelvenor.stubs.PrinterStandIn
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Base64
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrintersTest {
    @Test
    fun `a receipt reaches the network printer`() {
        val printer = PrinterStandIn()
        val receipt = "\u001B@Ticket 42\n\u001DV\u0000".toByteArray()
        assertEquals(PrintResult(true), DesktopTcpPrinter().write("127.0.0.1", printer.port, receipt))
        runBlocking { eventually(5_000) { printer.jobs.size == 1 } }
        assertTrue(receipt.contentEquals(printer.jobs.single()))
        printer.stop()
        // Port 1 is outside the ephemeral range, so nothing answers there.
        assertEquals(PrintResult(false, "transport-error"), DesktopTcpPrinter().write("127.0.0.1", 1, receipt))
    }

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
            eventually(20_000) { discovery.snapshot().any { it.id == "${address.hostAddress}:9100" } }
            val found = discovery.snapshot().first { it.id == "${address.hostAddress}:9100" }
            assertEquals(DiscoveredCandidate("tcp", "${address.hostAddress}:9100", "Receipt Printer"), found)
        } finally {
            discovery.stop()
            advertiser.close()
        }
    }

    @Test
    fun `printers outside the local network and oversized jobs are refused`() {
        assertEquals("invalid-host", validateTcpHost("8.8.8.8"))
        assertEquals("invalid-host", validateTcpHost("010.0.0.1"))
        assertNull(validateTcpHost("192.168.1.20"))
        assertEquals(CandidateCheckResult.InvalidHost, validateCandidate("tcp", "203.0.113.9:9100", "Shop"))
        assertEquals(CandidateCheckResult.InvalidPort, validateCandidate("tcp", "192.168.1.20:515", "Shop"))
        assertIs<CandidateCheckResult.Ok>(validateCandidate("tcp", "192.168.1.20:9100", "Shop"))
        assertEquals(CandidateCheckResult.InvalidId, validateCandidate("usb", "1:300", "USB"))
        val oversized = Base64.getEncoder().encodeToString(ByteArray(65_537))
        assertIs<PayloadCheckResult.TooLarge>(validatePayload(oversized))
        assertNotNull((validatePayload(Base64.getEncoder().encodeToString(ByteArray(10))) as PayloadCheckResult.Ok).decodedBytes)
    }

    @Test
    fun `without a USB printer a USB job reports no printer`() {
        assertEquals(emptyList(), DesktopUsbPrinterDiscovery.usbPrinters())
        assertEquals(PrintResult(false, "no-printer"), DesktopUsbPrinter().write("1:5", byteArrayOf(1), null))
        assertEquals(PrintResult(false, "invalid-usb-id"), DesktopUsbPrinter().write("printer", byteArrayOf(1), null))
    }
}
