package io.pelvenor.host.desktop

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.ScreenPlacement")

/**
 * Owns discovery + resolution of monitors for window placement.
 *
 * Each [GraphicsDevice] is keyed by its [GraphicsDevice.iDstring], its bounds and its
 * position in [GraphicsEnvironment.getScreenDevices], so a persisted key can still be
 * resolved through several fallback tiers when the id no longer matches.
 */
object ScreenPlacement {
    /** Shorthand: enumerate available screens as [ScreenChoice] entries. */
    fun listScreens(): List<ScreenChoice> {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // The index is the position in getScreenDevices and becomes the tier-3 fallback key, so it
        // only means the same screen while the device order stays the same.
        return ge.screenDevices.mapIndexed { i, device ->
            val gc = device.defaultConfiguration
            val bounds = gc.bounds
            val key = ScreenKey(
                device.iDstring,
                bounds.x,
                bounds.y,
                bounds.width,
                bounds.height,
                i,
            )
            // The label counts from 1 while the key's index counts from 0, so device 0 is shown as
            // "Screen 1".
            val label = "Screen ${i + 1} (${bounds.width}×${bounds.height})"
            ScreenChoice(key = key, config = gc, label = label)
        }
    }

    /** Return the screen whose bounds contain (x, y), or null if off-screen. */
    fun screenContaining(centerX: Int, centerY: Int): ScreenChoice? =
        listScreens().firstOrNull { choice ->
            val b = choice.config.bounds
            // Half-open bounds: a 1920-wide screen at x=0 covers x 0..1919, and x=1920 belongs to
            // the next screen, so a point on a shared edge matches only one screen.
            centerX >= b.x && centerX < b.x + b.width &&
                centerY >= b.y && centerY < b.y + b.height
        }

    /**
     * Resolve a persisted screen back to a live device.
     *
     * 1. Match by id string.
     * 2. If missing, match any current screen with identical bounds.
     * 3. If missing, use the screen at the persisted index, logging a warning.
     * 4. Otherwise fall back to the primary screen, logging a warning.
     */
    fun resolve(persisted: ScreenKey?): ScreenChoice {
        val screens = listScreens()
        // With no persisted key there is nothing to match, so the primary screen is used directly.
        if (persisted == null) return primaryScreen(screens)
        // The tiers run in this order because several monitors can share the same bounds, and
        // indexes shift when screens are added or removed.
        screens.firstOrNull { it.key.idString == persisted.idString }?.let { return it }
        screens.firstOrNull {
            it.key.boundsX == persisted.boundsX && it.key.boundsY == persisted.boundsY &&
                it.key.boundsW == persisted.boundsW && it.key.boundsH == persisted.boundsH
        }?.let { return it }
        // Tier 3: fall back to the same index if available.
        screens.getOrNull(persisted.index)?.let { fallback ->
            log.warn(
                "ScreenPlacement.resolve: screen id='{}' and bounds ({}x{} at {},{}) not found; falling back to index {} → {}",
                persisted.idString, persisted.boundsW, persisted.boundsH,
                persisted.boundsX, persisted.boundsY, persisted.index, fallback.label,
            )
            return fallback
        }
        val primary = primaryScreen(screens)
        log.warn(
            "ScreenPlacement.resolve: screen id='{}' (index {}) unavailable; falling back to primary screen {}",
            persisted.idString, persisted.index, primary.label,
        )
        return primary
    }

    private fun primaryScreen(screens: List<ScreenChoice>): ScreenChoice {
        if (screens.isEmpty()) return primaryFallback()
        // If the default device cannot be read, primaryId is null, no id matches, and the first
        // listed screen is used.
        val primaryId = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.iDstring
        }.getOrNull()
        return screens.firstOrNull { it.key.idString == primaryId } ?: screens.first()
    }

    // This is reached only when no screens were listed. The index 0 in the key is not a position
    // in any list.
    private fun primaryFallback(): ScreenChoice {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val device = ge.defaultScreenDevice
        val gc = device.defaultConfiguration
        val bounds = gc.bounds
        val key = ScreenKey(
            device.iDstring,
            bounds.x, bounds.y, bounds.width, bounds.height, 0,
        )
        return ScreenChoice(key = key, config = gc, label = "Primary screen (${bounds.width}×${bounds.height})")
    }
}
