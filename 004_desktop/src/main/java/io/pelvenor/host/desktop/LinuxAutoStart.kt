package io.pelvenor.host.desktop

import java.io.File

/**
 * Registers the host as an XDG autostart entry —
 * `$XDG_CONFIG_HOME/autostart/io.pelvenor.host.desktop`, falling back to
 * `~/.config/autostart/io.pelvenor.host.desktop`.
 *
 * Installing is skipped when no installed executable can be detected.
 */
class LinuxAutoStart : AutoStart {

    private val xdgConfigHome: File = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
        ?.let(::File) ?: File(System.getProperty("user.home"), ".config")

    private val desktopFile =
        File(xdgConfigHome, "autostart/io.pelvenor.host.desktop")

    override fun isInstalled(): Boolean = desktopFile.exists()

    override fun isInstallable(): Boolean = installedExecutable() != null

    override fun install(): Boolean {
        val exe = installedExecutable() ?: run {
            log.warn("Autostart install skipped: cannot detect installed pelvenor-host binary.")
            return false
        }
        desktopFile.parentFile.mkdirs()
        desktopFile.writeText(desktopFileContent(exe.absolutePath))
        return true
    }

    override fun uninstall(): Boolean = !desktopFile.exists() || desktopFile.delete()
}
