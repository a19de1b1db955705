@file:JvmName("AutoStartKt")

package io.pelvenor.host.desktop

import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("io.pelvenor.host.desktop.AutoStart")

/** Reverse-DNS label used as the launchd plist `Label` on macOS. */
internal const val AUTOSTART_ID: String = "io.pelvenor.host"

/** Picks the right [AutoStart] implementation for the current JVM. */
internal fun currentPlatformAutoStart(): AutoStart {
    // Packaged Windows installs use their own autostart implementation.
    if (WindowsPackage.isPackaged()) return PackagedWindowsAutoStart()
    val os = (System.getProperty("os.name") ?: "").lowercase()
    return when {
        os.contains("mac") || os.contains("darwin") -> MacOsAutoStart()
        os.contains("windows") -> WindowsAutoStart()
        os.contains("linux") -> LinuxAutoStart()
        // No known auto-start mechanism for this OS. Stays inert.
        else -> NoOpAutoStart
    }
}

/**
 * Returns [command] as a file when it names an existing Pelvenor Host launcher
 * (`jonothost.exe` on Windows, `jonothost` / `pelvenor-host` elsewhere);
 * otherwise `null`, e.g. when running under a plain `java` binary.
 */
internal fun detectInstalledExecutable(
    command: String?,
    osName: String = System.getProperty("os.name") ?: "",
): File? {
    if (command.isNullOrBlank()) return null
    val file = File(command)
    val name = file.name.lowercase()
    val isLauncher = if (osName.lowercase().contains("windows")) {
        name == "jonothost.exe"
    } else {
        name == "jonothost" || name == "pelvenor-host"
    }
    return if (isLauncher && file.exists()) file else null
}

internal fun installedExecutable(): File? =
    detectInstalledExecutable(ProcessHandle.current().info().command().orElse(null))

/** macOS LaunchAgent plist running [executablePath] (XML-escaped). */
internal fun plistContent(executablePath: String): String {
    // RunAtLoad=true → launchd starts the agent at user login.
    return """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>Label</key>
    <string>$AUTOSTART_ID</string>
    <key>ProgramArguments</key>
    <array>
        <string>${escapeXml(executablePath)}</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
</dict>
</plist>
"""
}

/**
 * `.desktop` body for the XDG autostart entry.
 *
 * `X-GNOME-Autostart-enabled=true` keeps the entry enabled on GNOME-family
 * desktops that honor the key. The `Exec=` path is quoted by
 * [quoteDesktopExec] so paths containing spaces or shell-like characters
 * survive.
 */
internal fun desktopFileContent(executablePath: String): String {
    return """[Desktop Entry]
Type=Application
Name=Pelvenor Host
Comment=Offline LAN host — keeps queues running during internet outages
Exec=${quoteDesktopExec(executablePath)}
Terminal=false
X-GNOME-Autostart-enabled=true
"""
}

/** Quotes [path] for a Desktop Entry `Exec=` key, escaping backslashes, quotes, dollar signs and back-ticks. */
internal fun quoteDesktopExec(path: String): String {
    val escaped = path
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("$", "\\$")
        .replace("`", "\\`")
    return "\"$escaped\""
}

/** Quotes [path] for a Windows `Run` registry value, escaping embedded quotes. */
internal fun quoteWindowsRunValue(path: String): String {
    val escaped = path.replace("\"", "\\\"")
    return "\"\\\"$escaped\\\"\""
}

private fun escapeXml(s: String): String =
    s.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
