package io.pelvenor.host.desktop

/** Module-level SLF4J logger for PresentationHelper diagnostics. */
private val log = org.slf4j.LoggerFactory.getLogger(
    "io.pelvenor.host.desktop.PresentationHelper",
)

/**
 * JNI wrapper for `NSApplication.setPresentationOptions(.autoHideMenuBar|.autoHideDock)`.
 *
 * On macOS the native library `PelvenorSparkle` exposes
 * `applyPresentationOptions(int)`. All public functions are safe to call
 * on non-Mac platforms — they no-op silently when the library has not
 * been loaded.
 */
internal object PresentationHelper {

    // Set only inside the lock in ensureLoaded. It is volatile so hideMenuBarAndDock can read it
    // without locking.
    @Volatile var loaded: Boolean = false
        private set

    // NSApplicationPresentationOptions raw values (from AppKit headers):
    //   NSApplicationPresentationAutoHideMenuBar = 1 << 2 = 4
    //   NSApplicationPresentationAutoHideDock    = 1 << 0 = 1
    private const val HIDE_MENU_BAR = 4
    private const val HIDE_DOCK = 1

    // Synchronized so concurrent callers load the library at most once. A failed load leaves
    // loaded false, so a later call tries again.
    @Synchronized
    fun ensureLoaded(isMacOs: Boolean) {
        if (loaded) return
        // Off macOS no load is attempted, so loaded stays false and hideMenuBarAndDock is a no-op.
        if (!isMacOs) return
        try {
            System.loadLibrary("PelvenorSparkle")
            loaded = true
            log.info("PresentationHelper: libPelvenorSparkle loaded — menu-bar/dock hiding active")
        } catch (e: UnsatisfiedLinkError) {
            log.warn("PresentationHelper: libPelvenorSparkle not found — menu-bar/dock hiding unavailable (${e.message})")
        } catch (e: SecurityException) {
            log.warn("PresentationHelper: security manager blocked libPelvenorSparkle load — menu-bar/dock hiding unavailable (${e.message})")
        }
    }

    /** No-op if library absent. */
    fun hideMenuBarAndDock() {
        if (!loaded) return
        try {
            // The combined options are 4 or 1 = 5. Catching Throwable also covers an
            // UnsatisfiedLinkError when the library lacks this symbol.
            applyPresentationOptions(HIDE_MENU_BAR or HIDE_DOCK)
        } catch (t: Throwable) {
            // Log but do not crash — auto-hide is cosmetic.
            log.warn("PresentationHelper: applyPresentationOptions failed", t)
        }
    }

    @Suppress("JniMissingFunction")
    private external fun applyPresentationOptions(rawOptions: Int)
}
