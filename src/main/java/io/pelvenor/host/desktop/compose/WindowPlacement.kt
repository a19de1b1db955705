package io.pelvenor.host.desktop.compose

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import io.pelvenor.host.desktop.PresentationHelper
import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.ScreenPlacement

import java.awt.Desktop

import kotlinx.coroutines.delay

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.WindowPlacement")

/**
 * This is read once at class init. A missing os.name counts as not macOS.
 */
private val isMacOs: Boolean = System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

internal fun isMacOs(): Boolean = isMacOs

/**
 * Installs a macOS APP_QUIT_HANDLER that cancels every quit request.
 * Failures are logged and otherwise ignored.
 */
internal fun installMacQuitHandlerIfNeeded() {
    if (!isMacOs) return
    try {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                // Every quit request is cancelled, so the system quit command never closes the
                // app.
                desktop.setQuitHandler { _, response -> response.cancelQuit() }
            }
        }
    } catch (t: Throwable) {
        log.warn("Failed to install macOS quit handler", t)
    }
}

internal fun hideMacMenuBarAndDockIfNeeded() {
    if (!isMacOs) return
    // The native helper must be loaded before the hide call.
    PresentationHelper.ensureLoaded(isMacOs)
    PresentationHelper.hideMenuBarAndDock()
}

/**
 * Initial window placement. On platforms other than macOS the window starts maximized.
 */
internal fun applyInitialWindowPlacement(windowState: WindowState) {
    // On macOS the default placement is kept; assertWindowPlacementForScreen sets the exact rect
    // there.
    if (!isMacOs) {
        windowState.placement = WindowPlacement.Maximized
    }
}

/**
 * Moves the window onto the selected screen's bounds.
 * macOS snaps to the exact rect; elsewhere the window is made floating, positioned and sized,
 * then maximized again.
 */
internal fun assertWindowPlacementForScreen(selectedScreenKey: ScreenKey?, windowState: WindowState) {
    val screen = ScreenPlacement.resolve(selectedScreenKey)
    val bounds = screen.config.bounds

    if (isMacOs) {
        windowState.position = WindowPosition.Absolute(bounds.x.dp, bounds.y.dp)
        windowState.size = DpSize(bounds.width.dp, bounds.height.dp)
    } else {
        // The order matters. The window is moved and resized while floating and maximized last, so
        // it ends up maximized on the target screen.
        windowState.placement = WindowPlacement.Floating
        windowState.position = WindowPosition.Absolute(bounds.x.dp, bounds.y.dp)
        windowState.size = DpSize(bounds.width.dp, bounds.height.dp)
        windowState.placement = WindowPlacement.Maximized
    }
}

/**
 * Every 5 seconds, resolves the selected screen again and reasserts the window bounds
 * whenever the window's position or size no longer match that screen. Elsewhere than on macOS
 * a maximized window covers only the screen's work area, so there the bounds are reasserted
 * when the window is no longer maximized or the screen's bounds have changed.
 */
internal suspend fun pollForScreenHotPlug(selectedScreenKey: ScreenKey?, windowState: WindowState) {
    // Seeded at start, so the first poll compares against the screen in use when polling began.
    var previousBounds = ScreenPlacement.resolve(selectedScreenKey).config.bounds
    while (true) {
        // The loop never returns. The caller's coroutine is cancelled at this delay to stop
        // polling.
        delay(5_000)
        val newScreen = ScreenPlacement.resolve(selectedScreenKey)
        val currentBounds = newScreen.config.bounds

        val screenChanged = if (isMacOs) {
            windowState.position != WindowPosition.Absolute(
                currentBounds.x.dp,
                currentBounds.y.dp
            ) || windowState.size != DpSize(currentBounds.width.dp, currentBounds.height.dp)
        } else {
            // A maximized window covers only the work area, so its size can't be compared with
            // bounds here. Bounds are compared with the previous poll instead.
            windowState.placement != WindowPlacement.Maximized || currentBounds != previousBounds
        }
        // Updated on every poll, so a bounds change triggers one reassert, not one on each later
        // poll.
        previousBounds = currentBounds

        if (screenChanged) {
            log.info(
                "Hot-plug: screen config changed — reasserting bounds {}x{} at ({},{})",
                currentBounds.width,
                currentBounds.height,
                currentBounds.x,
                currentBounds.y
            )
            if (isMacOs) {
                windowState.position = WindowPosition.Absolute(currentBounds.x.dp, currentBounds.y.dp)
                windowState.size = DpSize(currentBounds.width.dp, currentBounds.height.dp)
            } else {
                windowState.placement = WindowPlacement.Floating
                windowState.position = WindowPosition.Absolute(currentBounds.x.dp, currentBounds.y.dp)
                windowState.size = DpSize(currentBounds.width.dp, currentBounds.height.dp)
                windowState.placement = WindowPlacement.Maximized
            }
        }
    }
}
