/*
 * Sends raw bytes to a network printer over a new TCP connection and reports the outcome as a
 * PrintResult instead of throwing. Connecting may take up to 5 s, and a daemon timer started after
 * connecting closes the socket if the write and flush take longer than 8 s. Closing the socket
 * makes a blocked write fail with an exception, which is then caught like any other error and
 * reported as "transport-error".
 */
package io.pelvenor.host.desktop

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import org.slf4j.LoggerFactory

class DesktopTcpPrinter() {
  private val log = LoggerFactory.getLogger(DesktopTcpPrinter::class.java)

  companion object {
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val SO_TIMEOUT_MS = 5_000
    private const val WRITE_DEADLINE_MS = 8_000L
  }

  fun write(host: String, port: Int, bytes: ByteArray): PrintResult {
    return try {
      Socket().use { socket ->
        socket.soTimeout = SO_TIMEOUT_MS

        socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)

        // Closes the socket if the write is still blocked after the deadline.
        val closer = Timer("tcp-write-watchdog", true)
        closer.schedule(object : TimerTask() {
          override fun run() {
            log.warn("TCP write deadline exceeded — closing socket")
            runCatching { socket.close() }
          }
        }, WRITE_DEADLINE_MS)

        try {
          val out = socket.getOutputStream()
          out.write(bytes)
          out.flush()
        } finally {
          // Cancelling the timer stops it from closing the socket after a write that has already
          // finished.
          closer.cancel()
        }
      }
      // Reached only when the use block finishes without throwing. The socket is already closed by
      // then.
      PrintResult(true)
    } catch (e: IOException) {
      log.warn("TCP write failed: " + e.message, e)
      PrintResult(false, "transport-error")
    } catch (e: Exception) {
      log.warn("TCP write unexpected error: " + e.message, e)
      PrintResult(false, "transport-error")
    }
  }

}
