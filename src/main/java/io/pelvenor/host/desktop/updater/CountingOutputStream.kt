package io.pelvenor.host.desktop.updater

import java.io.IOException
import java.io.OutputStream

/**
 * [java.io.OutputStream] wrapper that counts bytes passed to [write] and aborts any chunk
 * that would push the running total over [maxBytes].
 *
 * @param delegate Underlying output stream.
 * @param maxBytes Absolute byte cap; writes that would exceed this throw [IOException].
 * @param url Source URL included in error messages.
 */
class CountingOutputStream(
    private val delegate: OutputStream,
    private val maxBytes: Long,
    private val url: String,
) : OutputStream() {
    private var count = 0L

    @Throws(IOException::class)
    override fun write(b: Int) {
        // The check runs before delegating and the count is added after, so a rejected or failed
        // write leaves the count unchanged.
        guardCount(count + 1L, 1)
        delegate.write(b)
        count += 1
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Adding to the Long count widens len, so this sum cannot overflow Int. With maxBytes 10
        // and count 8, a 3-byte write (11) throws, while a 2-byte write reaches exactly 10 and
        // passes.
        guardCount(count + len, len)
        delegate.write(b, off, len)
        count += len
    }

    @Throws(IOException::class)
    private fun guardCount(newCount: Long, adding: Int) {
        if (newCount > maxBytes) throw IOException(
            "Download from $url exceeded $maxBytes byte cap after $count bytes (+$adding)",
        )
    }

    @Throws(IOException::class)
    override fun flush() = delegate.flush()

    @Throws(IOException::class)
    override fun close() = delegate.close()
}
