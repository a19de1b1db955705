package io.pelvenor.host.desktop

import java.io.File
import org.slf4j.LoggerFactory
import org.slf4j.Logger

/**
 * OS-aware "launch Pelvenor Host when the user logs in" mechanism.
 *
 * The implementation is picked at runtime via `System.getProperty("os.name")`:
 *
 *  - [MacOsAutoStart] writes `~/Library/LaunchAgents/io.pelvenor.host.plist`
 *    with `RunAtLoad = true`.
 *  - [WindowsAutoStart] writes the
 *    `HKCU\Software\Microsoft\Windows\CurrentVersion\Run\JonotHost` value
 *    through `reg.exe`.
 *  - [LinuxAutoStart] writes `io.pelvenor.host.desktop` into the autostart
 *    directory under `$XDG_CONFIG_HOME` (default `~/.config`) with
 *    `X-GNOME-Autostart-enabled=true`.
 *  - [NoOpAutoStart] is the fallback on unrecognised OSes; it is never
 *    installable.
 *
 * [AutoStart.isInstalled] reflects the OS state at the moment of the call
 * (re-reading the underlying file / plist / Run-key value, not a cached
 * state from the last install / uninstall call).
 */
internal interface AutoStart {
    fun isInstalled(): Boolean
    /** Register the autostart. Returns true when the install succeeded
     *  (or was already in place). False on a filesystem / registry error,
     *  or when this implementation can't be used (no installed executable,
     *  unsupported OS). */
    fun install(): Boolean
    /** Remove the autostart registration. Returns true on success or
     *  when there was nothing to remove; false on filesystem error. */
    fun uninstall(): Boolean
    /** True when the implementation can actually persist a registration
     *  on this device. False on unrecognised OSes or when the installed
     *  executable can't be detected. */
    fun isInstallable(): Boolean
}

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.AutoStart")

// ───── Implementations ────────────────────────────────────────────────────

internal class MacOsAutoStart : AutoStart {
    private val agentDir: File get() = File(System.getProperty("user.home"), "Library/LaunchAgents")
    private val plistFile: File get() = File(agentDir, "$AUTOSTART_ID.plist")

    override fun isInstallable(): Boolean {
        // Reports false whenever no launcher is detected, e.g. when running under a plain java
        // binary.
        val installed = installedExecutable() ?: return false
        return installed.exists()
    }

    override fun isInstalled(): Boolean = try {
        // Re-read the on-disk plist and verify it still points at the
        // running binary, so a stale or rewritten registration isn't
        // reported as installed.
        val exe = installedExecutable()
        // Exact text comparison: any edit to the plist, or a moved executable, reads as not
        // installed.
        exe != null && plistFile.exists() && plistFile.readText() == plistContent(exe.absolutePath)
    } catch (_: Exception) {
        false
    }

    override fun install(): Boolean {
        val exe = installedExecutable() ?: run {
            log.warn("AutoStart.macos.install: no installed executable — install /Applications/PelvenorHost.app first")
            return false
        }
        return try {
            agentDir.mkdirs()
            plistFile.writeText(plistContent(exe.absolutePath))
            io.pelvenor.host.hardenFilePermissions(plistFile)
            log.info("AutoStart.macos.install: wrote ${plistFile.absolutePath}")
            true
        } catch (e: Exception) {
            log.warn("AutoStart.macos.install: filesystem error — ${e.message}")
            false
        }
    }

    // A missing plist counts as success, so uninstall can be repeated.
    override fun uninstall(): Boolean = try {
        if (plistFile.exists()) {
            plistFile.delete()
            log.info("AutoStart.macos.uninstall: deleted ${plistFile.absolutePath}")
        }
        true
    } catch (e: Exception) {
        log.warn("AutoStart.macos.uninstall: filesystem error — ${e.message}")
        false
    }
}

internal class LinuxAutoStart : AutoStart {
    private val autostartDir: File
        get() {
            val xdg = System.getenv("XDG_CONFIG_HOME")
            // An unset or blank XDG_CONFIG_HOME falls back to ~/.config.
            val base = if (xdg.isNullOrBlank()) File(System.getProperty("user.home"), ".config") else File(xdg)
            return File(base, "autostart")
        }
    private val desktopFile: File get() = File(autostartDir, "$AUTOSTART_ID.desktop")

    override fun isInstallable(): Boolean {
        val installed = installedExecutable() ?: return false
        return installed.exists()
    }

    override fun isInstalled(): Boolean = try {
        val exe = installedExecutable()
        // Looser than the macOS check: the file only has to mention the executable path somewhere.
        exe != null && desktopFile.exists() && desktopFile.readText().contains(exe.absolutePath)
    } catch (_: Exception) {
        false
    }

    override fun install(): Boolean {
        val exe = installedExecutable() ?: run {
            log.warn("AutoStart.linux.install: no installed executable — install pelvenor-host first")
            return false
        }
        return try {
            autostartDir.mkdirs()
            desktopFile.writeText(desktopFileContent(exe.absolutePath))
            io.pelvenor.host.hardenFilePermissions(desktopFile)
            log.info("AutoStart.linux.install: wrote ${desktopFile.absolutePath}")
            true
        } catch (e: Exception) {
            log.warn("AutoStart.linux.install: filesystem error — ${e.message}")
            false
        }
    }

    override fun uninstall(): Boolean = try {
        if (desktopFile.exists()) {
            desktopFile.delete()
            log.info("AutoStart.linux.uninstall: deleted ${desktopFile.absolutePath}")
        }
        true
    } catch (e: Exception) {
        log.warn("AutoStart.linux.uninstall: filesystem error — ${e.message}")
        false
    }
}

internal class WindowsAutoStart : AutoStart {

    /** The Run-key value as reg.exe's `/d` argument: the quoted path of
     *  [installedExecutable], its quotes escaped for the command line. */
    private val expectedValue: String? get() {
        val exe = installedExecutable() ?: return null
        return quoteWindowsRunValue(exe.absolutePath)
    }

    override fun isInstallable(): Boolean {
        val installed = installedExecutable() ?: return false
        return installed.exists()
    }

    override fun isInstalled(): Boolean {
        return try {
            val p = ProcessBuilder(listOf(REG_EXE_PATH, "query", RUN_KEY, "/v", RUN_VALUE_NAME))
                .redirectErrorStream(true)
                .start()
            // Read the whole output before waiting so the process doesn't block on a full pipe.
            val out = p.inputStream.bufferedReader().use { it.readText() }
            val exit = p.waitFor()
            // A non-zero exit, such as when the value is absent, means not installed.
            if (exit != 0) return false
            // reg.exe query prints the value as `    PelvenorHost    REG_SZ    <data>`;
            // checking that the expected data appears in the output is enough.
            // The stored data is the quoted path, without the command line's escapes.
            val expected = installedExecutable()?.let { "\"${it.absolutePath}\"" } ?: return false
            out.contains(expected)
        } catch (_: Exception) {
            false
        }
    }

    override fun install(): Boolean {
        val value = expectedValue ?: run {
            log.warn("AutoStart.windows.install: no installed executable — install PelvenorHost.exe first")
            return false
        }
        // /f forces overwrite of an existing value.
        val argv = listOf("add", RUN_KEY, "/v", RUN_VALUE_NAME, "/t", "REG_SZ", "/d", value, "/f")
        val rc = regExe(argv)
        if (rc == RegExit.OK) {
            log.info("AutoStart.windows.install: wrote ${RUN_KEY}\\$RUN_VALUE_NAME")
            return true
        }
        log.warn("AutoStart.windows.install: reg.exe failed (rc=$rc)")
        return false
    }

    override fun uninstall(): Boolean {
        val argv = listOf("delete", RUN_KEY, "/v", RUN_VALUE_NAME, "/f")
        // A value that is already gone counts as a successful uninstall.
        return when (regExe(argv)) {
            RegExit.OK -> { log.info("AutoStart.windows.uninstall: deleted ${RUN_KEY}\\$RUN_VALUE_NAME"); true }
            RegExit.NOT_PRESENT -> { log.info("AutoStart.windows.uninstall: nothing to delete at ${RUN_KEY}\\$RUN_VALUE_NAME"); true }
            RegExit.FAILED -> { log.warn("AutoStart.windows.uninstall: reg.exe failed"); false }
        }
    }

    /**
     * Run `reg.exe` with [args]. Returns [RegExit]:
     *  - [RegExit.OK]              reg.exe returned 0 (success).
     *  - [RegExit.NOT_PRESENT]     reg.exe reported that the registry key or
     *                              value could not be found, so removing a
     *                              missing entry can be treated as success.
     *  - [RegExit.FAILED]          Anything else.
     */
    private fun regExe(args: List<String>): RegExit {
        return try {
            val cmd = mutableListOf(REG_EXE_PATH).also { it.addAll(args) }
            val pb = ProcessBuilder(cmd).redirectErrorStream(true)
            val p = pb.start()
            // Read merged stdout+stderr so the process can't block on a full
            // pipe and the error text can be classified.
            val output = p.inputStream.bufferedReader().use { it.readText() }
            val exit = p.waitFor()
            when {
                exit == 0 -> RegExit.OK
                // Classification relies on these message texts; any other wording yields FAILED.
                output.contains("could not find the registry value", ignoreCase = true) -> RegExit.NOT_PRESENT
                output.contains("unable to find the specified registry key", ignoreCase = true) -> RegExit.NOT_PRESENT
                else -> RegExit.FAILED
            }
        } catch (_: Exception) {
            RegExit.FAILED
        }
    }

    private enum class RegExit { OK, NOT_PRESENT, FAILED }

    /** Resolve reg.exe under %SystemRoot%: Syswow64 first when java.home
     *  contains `(x86)`, System32 first otherwise, then the other one.
     *  Falls back to the PATH-relative `reg` name when neither exists or
     *  SystemRoot is unset. */
    private val REG_EXE_PATH: String get() {
        // An unset java.home counts as not "(x86)", so System32 is tried first.
        val javaHome = System.getProperty("java.home") ?: ""
        val is32BitOnWindows64 = javaHome.contains("(x86)", ignoreCase = true)
        // Without SystemRoot, the bare "reg" name is left to PATH lookup.
        val systemRoot = System.getenv("SystemRoot") ?: return "reg"
        val preferred = if (is32BitOnWindows64) "Syswow64" else "System32"
        val preferredPath = File(systemRoot, "$preferred\\reg.exe")
        if (preferredPath.isFile) return preferredPath.absolutePath
        val alternative = if (preferred == "Syswow64") "System32" else "Syswow64"
        val alternativePath = File(systemRoot, "$alternative\\reg.exe")
        if (alternativePath.isFile) return alternativePath.absolutePath
        return "reg"
    }

    companion object {
        /** Per-user Run key: HKCU\Software\Microsoft\Windows\CurrentVersion\Run */
        const val RUN_KEY: String = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        /** Value name under the Run key. Also used by isInstalled to
         *  query only this entry. */
        const val RUN_VALUE_NAME: String = "PelvenorHost"
    }
}

/** Fallback when the OS isn't recognised. [isInstallable] always
 *  returns false. */
internal object NoOpAutoStart : AutoStart {
    private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.AutoStart.NoOp")

    /**
     * This fallback never installs; uninstall still reports success since nothing is registered.
     */
    override fun isInstallable() = false
    override fun isInstalled() = false
    override fun install(): Boolean {
        log.info("AutoStart.NoOp.install: no operation (no autostart mechanism for this OS)")
        return false
    }
    override fun uninstall(): Boolean = true
}


/** Reverse-DNS label used as the launchd plist `Label` on macOS. */
internal const val AUTOSTART_ID: String = "io.pelvenor.host"

/** Picks the right [AutoStart] implementation for the current JVM. */
internal fun currentPlatformAutoStart(): AutoStart {
    // Packaged Windows installs use their own autostart implementation.
    if (WindowsPackage.isPackaged()) return PackagedWindowsAutoStart()
    val os = (System.getProperty("os.name") ?: "").lowercase()
    return when {
        // "darwin" is matched as well as "mac"; anything unmatched gets the inert fallback.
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
    // A null or blank command, as when the process command is unavailable, yields null.
    if (command.isNullOrBlank()) return null
    val file = File(command)
    val name = file.name.lowercase()
    // Names are compared lowercased; Windows accepts only the .exe launcher name, other systems
    // accept either of two names.
    val isLauncher = if (osName.lowercase().contains("windows")) {
        name == "jonothost.exe"
    } else {
        name == "jonothost" || name == "pelvenor-host"
    }
    // A launcher name alone is not enough; the file must also exist at call time.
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
    // install writes this text and isInstalled searches it for the executable path, which appears
    // here inside the Exec quoting.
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
    // Backslashes are escaped first so the backslashes added for later characters aren't doubled;
    // e.g. a$b becomes "a\$b" with the quotes.
    val escaped = path
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("$", "\\$")
        .replace("`", "\\`")
    return "\"$escaped\""
}

/** Quotes [path] for a Windows `Run` registry value, escaping embedded quotes. */
internal fun quoteWindowsRunValue(path: String): String {
    // For C:\P\x.exe the result is "\"C:\P\x.exe\"", which reg.exe stores as "C:\P\x.exe"
    // including the quotes.
    val escaped = path.replace("\"", "\\\"")
    return "\"\\\"$escaped\\\"\""
}

/**
 * & is replaced first so entities produced by the later replacements aren't escaped again; e.g.
 * A&B<C becomes A&amp;B&lt;C.
 */
private fun escapeXml(s: String): String =
    s.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
