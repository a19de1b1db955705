package io.pelvenor.host.desktop

import io.pelvenor.host.AbandonedDatabase
import io.pelvenor.host.DeviceUserAgent
import io.pelvenor.host.NativeBackendRuntime
import io.pelvenor.host.NativeDatabases
import io.pelvenor.host.NativeStorageInventory
import io.pelvenor.host.databaseKey
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.mdns.MdnsDiscoverer
import io.pelvenor.host.nativeNetworkIdentity
import java.io.File
import java.nio.file.Files

internal fun desktopNativeRuntime(
    cloudOrigin: String,
    spaOrigin: String,
    state: NativeDesktopState,
    token: () -> String = { state.token },
    version: String? = null,
    databasePath: String = File(SharedDesktopPaths.appDir, "${state.app}-backup-host.db").absolutePath,
): NativeBackendRuntime {
    val discovery = MdnsDiscoverer()
    val port = when (state.app) {
        "kiosk" -> 8793
        "host" -> 8787
        "desk" -> 8792
        else -> 0
    }
    return NativeBackendRuntime(
        cloudOrigin = cloudOrigin,
        spaOrigin = spaOrigin,
        adminToken = token, receiptRead = state::readReceipt, receiptWrite = state::writeReceipt, discoveredPeers = discovery.peers, mdnsStart = discovery::start, mdnsStop = discovery::stop,
        hostDatabase = if (state.app == "display") null else desktopDatabases(File(databasePath)), localBackupPort = port,
        versionCode = version,
        versionToken = version?.let(DeviceUserAgent::desktopToken),
        networkIdentity = ::nativeNetworkIdentity,
    )
}

internal fun desktopDatabases(base: File): NativeDatabases {
    val stem = base.name.removeSuffix(".db")
    fun path(identity: String): String =
        File(base.absoluteFile.parentFile, "$stem-${databaseKey(identity)}.db").path
    val inventory = NativeStorageInventory(
        File(base.absoluteFile.parentFile, "$stem-storage-inventory.json"),
        ::path,
    )
    val legacyPattern = Regex(Regex.escape(stem) + "(-[0-9a-f]{16})?\\.db")
    return NativeDatabases(
        driverFor = { identity -> DriverFactory(path(identity)) },
        sweepLegacy = { liveIdentity ->
            inventory.expectedIdentities().forEach {
                inventory.validate(it, DriverFactory(path(it)))
            }
            val current = "$stem-${databaseKey(liveIdentity)}.db"
            base.absoluteFile.parentFile.listFiles { candidate ->
                candidate.isFile && legacyPattern.matches(candidate.name) && candidate.name != current
            }.orEmpty().map { candidate ->
                AbandonedDatabase(DriverFactory(candidate.path)) {
                    // Storage still expected by the inventory must never be deleted.
                    if (inventory.expectedIdentities().any { expected -> path(expected) == candidate.path }) {
                        throw IllegalStateException("Bound writer storage cannot be discarded")
                    }
                    listOf("", "-wal", "-shm", "-journal", ".voter").forEach { suffix ->
                        Files.deleteIfExists(File(candidate.path + suffix).toPath())
                    }
                }
            }
        },
        storagePath = ::path, inventory = inventory,
    )
}
