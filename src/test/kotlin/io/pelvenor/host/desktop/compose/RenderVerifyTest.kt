package io.pelvenor.host.desktop.compose

import io.pelvenor.host.desktop.NativeDesktopState
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.validateTcpHost
import io.pelvenor.host.eventually
import io.pelvenor.stubs.PrinterStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Base64
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RenderVerifyTest {
    /**
     * Every check is true except the printer, which only changes the outcome when a printer
     * argument is passed.
     */
    private val report = """{"branding":true,"fonts":true,"i18n":true,"websocket":true,"indexeddb":true,"bridge":true,"printer":{"passed":false}}"""
    /**
     * A 10-by-1 image whose pixel x is x times 0x151515. This gives ten distinct greys, from black
     * at x = 0 to 0xBDBDBD at x = 9.
     */
    private val screenshot = BufferedImage(10, 1, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until 10) setRGB(x, 0, x * 0x151515)
    }

    private fun resultFile() = File(SharedDesktopPaths.appDir, "render-verify-result.json").readText()

    @Test
    fun `a render passes only with every check, enough colours and, when verifying printers, a printed job`() {
        // The result file is read from the app folder, so the folder must exist before the first
        // evaluation.
        SharedDesktopPaths.ensureAppDir()
        assertTrue(evaluate(report, 10, screenshot, null, null))
        assertTrue("\"passed\":true" in resultFile())
        assertFalse(evaluate(report.replace("\"bridge\":true,", ""), 10, screenshot, null, null))
        assertTrue("\"passed\":false" in resultFile())
        // With the same ten-grey image, changing the second argument from 10 to 3 alone turns the
        // result into a failure.
        assertFalse(evaluate(report, 3, screenshot, null, null))
        assertFalse(evaluate(null, 10, screenshot, null, null))
        // Passing a printer argument makes the report's printer entry count. The render fails
        // while that entry says passed false, and passes once it is flipped to true.
        assertFalse(evaluate(report, 10, screenshot, 0, null))
        assertTrue(evaluate(report.replace("{\"passed\":false}", "{\"passed\":true}"), 10, screenshot, 0, null))
    }

    @Test
    fun `bridge print queries are validated before anything is sent`() = runBlocking<Unit> {
        val dispatched = Collections.synchronizedList(mutableListOf<String>())
        val queries = NativeBridgeQueries(NativeDesktopState("desk"), { dispatched += it })
        // No printer has been saved yet, so a print job is refused. A command is a method name, a
        // colon, then its arguments; here these are a job id and Base64 bytes.
        assertEquals("no-printer", queries.handle("tcpPrint:job-0:" + Base64.getEncoder().encodeToString(byteArrayOf(1))))
        assertEquals("invalid-host", queries.handle("""persistPrinter:{"kind":"tcp","id":"203.0.113.7:9100","label":"Shop"}"""))
        // The host is private here, yet port 515 is still refused, while the public address above
        // fails the host check.
        assertEquals("invalid-port", queries.handle("""persistPrinter:{"kind":"tcp","id":"192.168.1.20:515","label":"Shop"}"""))

        val address = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>().first { validateTcpHost(it.hostAddress) == null }
        val printer = PrinterStandIn(9100, address)
        try {
            assertEquals("ok", queries.handle("""persistPrinter:{"kind":"tcp","id":"${address.hostAddress}:9100","label":"Counter"}"""))
            val oversized = Base64.getEncoder().encodeToString(ByteArray(70_000))
            // 70 000 raw bytes is above the accepted payload size, so the job is refused and never
            // queued.
            assertEquals("invalid-payload", queries.handle("tcpPrint:job-1:$oversized"))
            // A valid job is only queued. Its result arrives later through the dispatch callback,
            // which the wait below polls for the job id and ok:true.
            assertEquals("queued", queries.handle("tcpPrint:job-2:" + Base64.getEncoder().encodeToString("Ticket 7\n".toByteArray())))
            eventually(10_000) { dispatched.any { "job-2" in it && "ok:true" in it } }
            assertEquals("Ticket 7\n", printer.jobs.single().decodeToString())
            // A method outside the handled set gets this reply rather than an exception.
            assertEquals("unknown-method", queries.handle("formatDisk"))
        } finally {
            printer.stop()
        }
    }
}
