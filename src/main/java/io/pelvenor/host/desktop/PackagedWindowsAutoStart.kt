/*
 * Implements AutoStart through WindowsPackage.startup, treating results 2 or 4 as enabled and 0, 1
 * or 3 as a successful disable.
 */
package io.pelvenor.host.desktop

internal class PackagedWindowsAutoStart : AutoStart {
    override fun isInstallable(): Boolean = true

    override fun isInstalled(): Boolean = WindowsPackage.startup("state") in setOf(2, 4)

    override fun install(): Boolean = WindowsPackage.startup("enable") in setOf(2, 4)

    override fun uninstall(): Boolean = WindowsPackage.startup("disable") in setOf(0, 1, 3)
}
