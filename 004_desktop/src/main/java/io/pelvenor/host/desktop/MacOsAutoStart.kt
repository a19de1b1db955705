package io.pelvenor.host.desktop

import io.pelvenor.host.hardenFilePermissions
import java.io.File

/**
 * Registers Pelvenor Host as a login item for the current user via a
 * LaunchAgent plist at `~/Library/LaunchAgents/io.pelvenor.host.plist`.
 */
class MacOsAutoStart : AutoStart {

    private val plistFile: File = File(
        System.getProperty("user.home"),
        "Library/LaunchAgents/io.pelvenor.host.plist",
    )

    override fun isInstalled(): Boolean = plistFile.exists()

    override fun isInstallable(): Boolean = installedExecutable() != null

    override fun install(): Boolean {
        val exe = installedExecutable() ?: run {
            log.warn("Autostart install skipped: cannot detect installed PelvenorHost binary.")
            return false
        }
        plistFile.parentFile.mkdirs()
        plistFile.writeText(plistContent(exe.absolutePath))
        plistFile.hardenFilePermissions()
        return true
    }

    override fun uninstall(): Boolean = !plistFile.exists() || plistFile.delete()

}
