package io.pelvenor.host.desktop.compose

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Minimal in-process HTTP/1.1 server that serves exactly one HTML document for every
 * request regardless of path. Binds to 127.0.0.1 on an OS-assigned port so tests
 * never collide on a fixed port.
 *
 * Lifecycle: construction starts a daemon thread that accepts connections in a loop
 * until the `ServerSocket` is closed via [close]. Each connection is handled on its
 * own daemon thread.
 */
internal class FixtureServer(html: String) : Closeable {
    private val bytes: ByteArray = html.toByteArray(Charsets.UTF_8)
    private val socket: ServerSocket = ServerSocket(0, /*backlog*/ 50, InetAddress.getByName("127.0.0.1"))
    private val acceptThread: Thread = Thread {
        while (!socket.isClosed) {
            // close() makes a blocked accept() throw; mapping that to null breaks the loop so the
            // accept thread ends. Any other accept failure also ends it.
            val conn = runCatching { socket.accept() }.getOrNull() ?: break
            Thread {
                conn.use { c ->
                    try {
                        // Consume the request with a single read of up to 4 kB. We don't
                        // care about the method, path, or headers — every request gets
                        // the same document — so no HTTP parsing is done.
                        val buf = ByteArray(4096)
                        c.getInputStream().read(buf)
                        val header = buildString {
                            append("HTTP/1.1 200 OK\r\n")
                            append("Content-Type: text/html; charset=utf-8\r\n")
                            // Length is the UTF-8 byte count, not the character count: "é" is one
                            // char but two bytes.
                            append("Content-Length: ").append(bytes.size).append("\r\n")
                            // The socket is closed after one response, so clients must not reuse
                            // the connection.
                            append("Connection: close\r\n")
                            append("\r\n")
                        }
                        val out = c.getOutputStream()
                        out.write(header.toByteArray(Charsets.US_ASCII))
                        out.write(bytes)
                        out.flush()
                    } catch (_: Throwable) {
                        // Client may have hung up mid-response; swallow so the
                        // connection thread doesn't crash on transient errors.
                    }
                }
            }.apply { isDaemon = true }.start()
        }
    }.apply { isDaemon = true }

    init {
        acceptThread.start()
    }

    /**
     * Binding to port 0 means the real port is known only from the bound socket.
     */
    val port: Int get() = socket.localPort

    override fun close() {
        runCatching { socket.close() }
    }
}
