package io.pelvenor.host

import io.pelvenor.host.server.bridgeJson

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Inventory file of expected storage volumes. Each write goes to a synced
// temporary file that atomically replaces the manifest, after which the
// directory itself is synced.
class FileInventoryStorage(private val manifest: File) : NativeInventoryStorage {
    override fun read(): Map<String, ExpectedStorage> {
        if (!manifest.exists()) return emptyMap()
        // A manifest that is not a regular file or exceeds 4 MiB is treated
        // as corrupt rather than read.
        check(manifest.isFile && manifest.length() <= 4L * 1024 * 1024) { "Writer inventory is corrupt" }
        return bridgeJson.decodeFromString<Map<String, ExpectedStorage>>(manifest.readText())
    }

    override fun write(entries: Map<String, ExpectedStorage>) {
        val directory = requireNotNull(manifest.absoluteFile.parentFile)
        check(directory.mkdirs() || directory.isDirectory)
        // Created beside the manifest so the atomic move stays within one filesystem.
        val temporary = Files.createTempFile(directory.toPath(), ".storage", ".tmp").toFile()
        try {
            temporary.outputStream().use { output ->
                output.write(bridgeJson.encodeToString<Map<String, ExpectedStorage>>(entries).toByteArray())
                // Flush to disk before the rename, so a crash after the move cannot leave the
                // manifest holding unwritten data.
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                manifest.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // Syncing the directory makes the rename itself durable.
            FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { channel -> channel.force(true) }
        } finally {
            // After a successful move this finds nothing to delete; it only removes the leftover
            // after a failure.
            temporary.delete()
        }
    }
}
