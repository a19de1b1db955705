package io.pelvenor.host.desktop

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import org.slf4j.LoggerFactory

/**
 * RAW TCP-socket printer transport for the desktop host: a 5 s connect
 * timeout, a 5 s SO_TIMEOUT and an 8 s write deadline. Any transport failure
 * is reported as `transport-error`.
 */
class DesktopTcpPrinter {

    fun write(host: String, port: Int, bytes: ByteArray): PrintResult {
        return try {
            Socket().use { socket ->
                socket.soTimeout = SO_TIMEOUT_MS
                // Phase 1 — TCP connect bounded by a 5 s timeout; a timeout
                // exception is caught below and mapped to a transport error.
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // Phase 2 — write-side deadline. If getOutputStream or the write
                // blocks past 8 s, the timer thread closes the socket; the resulting
                // exception is caught below and mapped to a transport error.
                val writeDeadline = Timer("tcp-write-watchdog", true) // daemon thread
                writeDeadline.schedule(object : TimerTask() {
                    override fun run() {
                        log.warn("TCP write deadline exceeded — closing socket")
                        runCatching { socket.close() }
                    }
                }, WRITE_DEADLINE_MS)
                try {
                    val os = socket.getOutputStream()
                    os.write(bytes)
                    os.flush()
                } finally {
                    writeDeadline.cancel()
                }
            }
            // No read-back from the printer.
            PrintResult(true)
        } catch (e: IOException) {
            log.warn("TCP write failed: ${e.message}", e)
            PrintResult(false, "transport-error")
        } catch (e: Exception) {
            log.warn("TCP write unexpected error: ${e.message}", e)
            PrintResult(false, "transport-error")
        }
    }

    private val log = LoggerFactory.getLogger(DesktopTcpPrinter::class.java)

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        // Read timeout on the socket.
        private const val SO_TIMEOUT_MS = 5_000
        // Write-side deadline: `SO_TIMEOUT` does not bound the
        // `getOutputStream + write` phase, this does.
        private const val WRITE_DEADLINE_MS = 8_000L
    }
}
