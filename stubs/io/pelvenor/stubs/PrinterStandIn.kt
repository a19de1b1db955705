/*
 * STAND-IN for a network receipt printer (raw TCP, as on port 9100), for local runs and tests only;
 * it never ships in the program. It records the bytes of every print job it receives.
 */
package io.pelvenor.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/** Starts the stand-in: `--port N` (default 9100); prints the size of every job received. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 9100
    val printer = PrinterStandIn(port, InetAddress.getByName("0.0.0.0")) { println("Printed ${it.size} bytes") }
    println("Printer stand-in listening on port ${printer.port}")
    Thread.currentThread().join()
}

class PrinterStandIn(port: Int = 0, address: InetAddress = InetAddress.getLoopbackAddress(), private val onJob: (ByteArray) -> Unit = {}) {
    private val socket = ServerSocket(port, 50, address)
    val port: Int get() = socket.localPort

    /** Every job received, in order. */
    val jobs: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use { job -> job.getInputStream().readBytes().also { jobs += it; onJob(it) } }
            }
        }
    }

    fun stop() = socket.close()
}
