/*
 * Builds the native backend runtime for one desktop app and the per-identity database files it
 * uses. desktopNativeRuntime picks a port by app name and hands the runtime mDNS discovery, the
 * state's receipt read and write, and, except for display, a database set from desktopDatabases.
 * That set keeps one file per identity beside a base path and reports other matching files as
 * abandoned, deletable only while the inventory no longer expects them.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.AbandonedDatabase
import io.pelvenor.host.DeviceUserAgent
import io.pelvenor.host.NativeBackendRuntime
import io.pelvenor.host.NativeDatabases
import io.pelvenor.host.NativeStorageInventory
import io.pelvenor.host.databaseKey
import io.pelvenor.host.hardenFilePermissions
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.mdns.MdnsDiscoverer
import io.pelvenor.host.nativeNetworkIdentity
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

internal fun desktopNativeRuntime(
    cloudOrigin: String,
    spaOrigin: String,
    state: NativeDesktopState,
    token: () -> String = { state.token },
    version: String? = null,
    databasePath: String = File(SharedDesktopPaths.appDir, "${state.app}-backup-host.db").absolutePath,
): NativeBackendRuntime {
    // The discoverer's peers flow and its start and stop methods go to the runtime, which decides
    // when discovery runs.
    val discovery = MdnsDiscoverer()
    val port = when (state.app) {
        "kiosk" -> 8793
        "host" -> 8787
        "desk" -> 8792
        // Another app binds a free port, so that the port it advertises is the one it serves on.
        else -> ServerSocket(0).use { it.localPort }
    }
    // The display app gets no databases; every other app stores per-identity databases derived
    // from databasePath, by default <app>-backup-host.db in the shared app folder.
    return NativeBackendRuntime(
        cloudOrigin = cloudOrigin,
        spaOrigin = spaOrigin,
        token = token, readReceipt = state::readReceipt, writeReceipt = state::writeReceipt, peers = discovery.peers, startDiscovery = discovery::start, stopDiscovery = discovery::stop,
        databases = if (state.app == "display") null else desktopDatabases(File(databasePath)), hostPort = port,
        appVersion = version,
        userAgent = version?.let(DeviceUserAgent::desktopToken),
        networkIdentity = ::nativeNetworkIdentity,
    )
}

internal fun desktopDatabases(base: File): NativeDatabases {
    val stem = base.name.removeSuffix(".db")
    // Each identity maps to a sibling of base, e.g. host-backup-host.db gives
    // host-backup-host-<databaseKey(identity)>.db.
    fun path(identity: String): String =
        File(base.absoluteFile.parentFile, "$stem-${databaseKey(identity)}.db").path
    val inventory = NativeStorageInventory(
        File(base.absoluteFile.parentFile, "$stem-storage-inventory.json"),
        ::path,
    )
    // Matches the bare stem file or the stem plus a 16-hex-digit suffix, so host-backup-host.db
    // and host-backup-host-0123456789abcdef.db both become candidates.
    val legacyPattern = Regex(Regex.escape(stem) + "(-[0-9a-f]{16})?\\.db")
    return NativeDatabases(
        open = { identity -> DriverFactory(path(identity)) },
        abandoned = { liveIdentity ->
            inventory.expectedIdentities().forEach {
                // Each identity the inventory expects is validated against its own database before
                // any candidates are listed.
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
                    // Removes the database with its sidecar files; deleteIfExists lets absent ones
                    // pass.
                    listOf("", "-wal", "-shm", "-journal", ".voter").forEach { suffix ->
                        Files.deleteIfExists(File(candidate.path + suffix).toPath())
                    }
                }
            }
        },
        locate = ::path, storageInventory = inventory,
    )
}

/**
 * The native backend state of one desktop [app] (host, desk, kiosk, display): its device [token]
 * and the local backend configuration receipt, kept owner-only in the shared app folder.
 */
class NativeDesktopState(val app: String, @Volatile var token: String = "") {
    private val receipt get() = File(SharedDesktopPaths.appDir, "$app-local-backend.json")

    fun readReceipt(): String? = receipt.takeIf { it.isFile }?.readText()

    fun writeReceipt(json: String?) {
        // A null receipt clears the stored one by deleting the file.
        if (json == null) {
            receipt.delete()
            return
        }
        // The folder may not exist yet, and permissions are tightened right after the write.
        SharedDesktopPaths.ensureAppDir()
        receipt.writeText(json)
        hardenFilePermissions(receipt)
    }
}
