/*
 * Wraps a non-blocking exclusive lock on a profile lock file. acquire creates the file if needed
 * and returns null while another holder has the lock.
 */
package io.pelvenor.host.desktop

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Holds an exclusive lock on a profile lock file. Closing it releases the lock so another
 * process can acquire the same profile.
 */
class ProfileLease private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
    override fun close() {
        try {
            // Release runs inside try so the channel still closes if release throws.
            lock.release()
        } finally {
            channel.close()
        }
    }

    companion object {
        fun acquire(path: Path): ProfileLease? {
            val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            try {
                // tryLock returns null when another process holds the lock. The channel is then
                // closed, so a failed attempt leaves no open handle.
                return channel.tryLock()?.let { ProfileLease(channel, it) }.also {
                    if (it == null) channel.close()
                }
            } catch (_: OverlappingFileLockException) {
                channel.close()
                return null
            }
            catch (t: Exception) {
                channel.close()
                throw t
            }
        }
    }
}
