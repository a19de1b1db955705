package io.pelvenor.host.desktop

import java.io.File

/** The app folder shared by the Pelvenor desktop apps: [appDir] (~/.pelvenor), created owner-only by [ensureAppDir]. */
object SharedDesktopPaths {
    /**
     * This is a getter, so each read reflects the package-level appDir.
     */
    val appDir: File get() = io.pelvenor.host.desktop.appDir

    fun ensureAppDir() = io.pelvenor.host.desktop.ensureAppDir()
}
