package io.pelvenor.host.desktop

/**
 * Per-platform "launch Pelvenor Host at user login" entry point.
 *
 * Each platform writes a registration to its auto-start location:
 *
 *  - macOS → a LaunchAgent plist (see [plistContent])
 *  - Linux → an XDG autostart `.desktop` entry (see [desktopFileContent])
 *  - Windows → a `Run` registry value (see [quoteWindowsRunValue])
 */
internal sealed interface AutoStart {
    val isInstalled: Boolean

    val isInstallable: Boolean

    /** Returns `true` on success. */
    fun install(): Boolean

    /** Returns `true` on success. */
    fun uninstall(): Boolean
}
