package io.pelvenor.host.desktop.compose

import com.jetbrains.cef.JCefAppConfig
import com.jetbrains.cef.SharedMemoryCache
import java.awt.Canvas
import java.awt.Color
import java.awt.Graphics
import java.awt.GraphicsConfiguration
import java.awt.IllegalComponentStateException
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.callback.CefDragData
import org.cef.handler.CefNativeRenderHandler
import org.cef.handler.CefScreenInfo
import org.slf4j.LoggerFactory

/**
 * Log lines from this file go under the panel's fully qualified name.
 */
private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.JbrOsrPanel")

/**
 * JBR-backed OSR render panel.
 *
 * Implements `CefNativeRenderHandler`, which receives frames either as a BGRA
 * `ByteBuffer` via `onPaint` or through shared memory via `onPaintWithSharedMem`.
 * Each frame is converted to a [BufferedImage] and cached; [paint] draws the most
 * recent one.
 *
 * The `CefRendering` returned by [asRendering] uses this panel both as the
 * `CefRenderHandler` and as the `Component` to paint through.
 *
 * Mouse / keyboard / focus are forwarded to the [CefBrowser] directly via
 * `sendMouseEvent` / `sendKeyEvent` / `setFocus`.
 */
internal class JbrOsrPanel :
    Canvas(),
    CefNativeRenderHandler {

    // Written from CEF paint callbacks and read by paint() on the EDT. Each frame is a new
    // BufferedImage, so a reader always gets a whole frame.
    private val frameRef = AtomicReference<BufferedImage?>(null)
    // Looked up per frame in onPaintWithSharedMem by segment name and handle.
    private val shmCache = SharedMemoryCache()
    // Null until attachBrowser. Every listener and notify path returns quietly while it is null,
    // so input and resizes before attach are dropped.
    private val browserRef = AtomicReference<CefBrowser?>(null)

    /**
     * The last `GraphicsConfiguration` we synced from, used as a diff base by
     * [handleScreenChangeIfAny] so Chromium is only told about screen changes when the
     * configuration object is actually replaced.
     */
    private var lastGraphicsConfig: GraphicsConfiguration? = null

    init {
        isFocusable = true
        // Without this, AWT consumes Tab and Shift+Tab to move focus, and the page never receives
        // them.
        focusTraversalKeysEnabled = false

        // Notify CEF on resize so it re-runs getViewRect/getScreenInfo and repaints
        // at the new size.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                val browser = browserRef.get() ?: return
                // A collapsed layout is not reported. getViewRect would clamp it to 1×1 anyway.
                if (width <= 0 || height <= 0) return
                // Resize implies possible DPI / screen change too — combined call.
                if (handleScreenChangeIfAny()) return
                log.debug("componentResized: {}×{} scale={}", width, height, deviceScale())
                browser.wasResized(width, height)
            }
        })

        // Re-sync screen info as soon as AWT reports a new graphics configuration,
        // e.g. when the panel moves between monitors with different scale factors.
        addPropertyChangeListener("graphicsConfiguration") {
            handleScreenChangeIfAny()
        }

        // Mouse: forward to CEF, give the canvas focus on press.
        addMouseListener(object : MouseListener {
            // Focus is requested before the press is forwarded, so keys typed after a click reach
            // this panel.
            override fun mousePressed(e: MouseEvent) { requestFocusInWindow(); browserRef.get()?.sendMouseEvent(e) }
            override fun mouseReleased(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
            override fun mouseClicked(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
            override fun mouseEntered(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
            override fun mouseExited(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
        })
        addMouseMotionListener(object : MouseMotionListener {
            override fun mouseMoved(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
            override fun mouseDragged(e: MouseEvent) { browserRef.get()?.sendMouseEvent(e) }
        })
        addMouseWheelListener { e: MouseWheelEvent -> browserRef.get()?.sendMouseWheelEvent(e) }
        // Key + focus.
        addKeyListener(object : KeyListener {
            override fun keyPressed(e: KeyEvent) { browserRef.get()?.sendKeyEvent(e) }
            override fun keyReleased(e: KeyEvent) { browserRef.get()?.sendKeyEvent(e) }
            override fun keyTyped(e: KeyEvent) { browserRef.get()?.sendKeyEvent(e) }
        })
        addFocusListener(object : FocusListener {
            override fun focusGained(e: FocusEvent) { browserRef.get()?.setFocus(true) }
            override fun focusLost(e: FocusEvent) { browserRef.get()?.setFocus(false) }
        })
    }

    /**
     * A `CefRendering` that uses this panel as the render handler and as the
     * component to paint through.
     */
    fun asRendering(): CefRendering =
        CefRendering.CefRenderingWithHandler(this, this)

    /**
     * Wire the browser back-reference so input events and resizes can be dispatched.
     *
     * If the panel is already laid out, force a resize notification so the page
     * paints at the actual viewport size.
     */
    fun attachBrowser(browser: CefBrowser) {
        browserRef.set(browser)
        // Baseline for handleScreenChangeIfAny. If the panel is not yet displayable this is null,
        // and the first real configuration then counts as a change.
        lastGraphicsConfig = graphicsConfiguration
        if (width > 0 && height > 0) {
            log.debug("attachBrowser: panel sized {}×{} scale={} — wasResized", width, height, deviceScale())
            browser.wasResized(width, height)
        }
        // Keyboard / focus events are routed via the AWT focus subsystem on the EDT,
        // so request focus there.
        SwingUtilities.invokeLater { requestFocusInWindow() }
    }

    /**
     * Effective device scale factor for the screen this Canvas is currently rendered
     * on, as reported by `JCefAppConfig.getDeviceScaleFactor`.
     */
    private fun deviceScale(): Double =
        JCefAppConfig.getDeviceScaleFactor(this as java.awt.Component)

    /** Tell Chromium the screen metrics changed so it re-pulls `getScreenInfo`. */
    private fun refreshScreenInfo() {
        val browser = browserRef.get() ?: return
        // notifyScreenInfoChanged makes CEF call getScreenInfo again so it picks up
        // the new device-scale factor.
        browser.notifyScreenInfoChanged()
        // wasResized makes CEF re-query the view size and re-render.
        if (width > 0 && height > 0) {
            browser.wasResized(width, height)
        }
    }

    /**
     * Returns `true` when the panel's `GraphicsConfiguration` has actually changed
     * since the last sync, in which case `refreshScreenInfo()` has been called.
     */
    private fun handleScreenChangeIfAny(): Boolean {
        val current = graphicsConfiguration
        // This is an identity check: a new configuration object counts as a change even if it is
        // equal. A null configuration never counts and keeps the old baseline.
        if (current == null || current === lastGraphicsConfig) return false
        lastGraphicsConfig = current
        log.debug("screen change detected scale={} bounds={} — notifyScreenInfoChanged", deviceScale(), current.bounds)
        refreshScreenInfo()
        return true
    }

    // ---- CefRenderHandler ----

    override fun getViewRect(browser: CefBrowser?): Rectangle =
        Rectangle(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))

    override fun getScreenInfo(browser: CefBrowser?, screenInfo: CefScreenInfo): Boolean {
        val scale = deviceScale()
        val gc = graphicsConfiguration
        // Used when the panel is not displayable: a rect at the origin with the panel's size. The
        // same rect serves as both screen and available area.
        val bounds = gc?.bounds ?: Rectangle(0, 0, width, height)
        // 32-bit depth with 8 bits per component matches the BGRA frames converted below.
        screenInfo.Set(scale, /* depth */ 32, /* depth_per_component */ 8, /* mono */ false, bounds, bounds)
        return true
    }

    override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point {
        // locationOnScreen throws IllegalComponentStateException when the component
        // isn't showing, so fall back to view-local coords.
        val sp = try {
            locationOnScreen
        } catch (_: IllegalComponentStateException) {
            return viewPoint
        }
        // Example: panel on screen at (100, 200) and view point (10, 5) give (110, 205).
        return Point(sp.x + viewPoint.x, sp.y + viewPoint.y)
    }
    override fun getDeviceScaleFactor(browser: CefBrowser?): Double = deviceScale()
    // Popup frames are dropped in both paint paths, so popup show and size need no tracking.
    override fun onPopupShow(browser: CefBrowser?, show: Boolean) {}
    override fun onPopupSize(browser: CefBrowser?, size: Rectangle?) {}

    // ---- CefNativeRenderHandler (byte-buffer path) ----

    override fun onPaint(
        browser: CefBrowser?,
        popup: Boolean,
        dirtyRects: Array<out Rectangle>?,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
    ) {
        // Popup frames and zero-size frames are ignored; the previous frame stays on screen.
        if (popup || width <= 0 || height <= 0) return
        val img = toBufferedImage(buffer, width, height)
        frameRef.set(img)
        // repaint() only schedules paint(), which reads the latest frame. A frame replaced before
        // the EDT gets to it is never drawn.
        repaint()
    }

    // ---- CefNativeRenderHandler (cursor / drag) ----

    override fun onCursorChange(browser: CefBrowser?, cursorType: Int): Boolean = false
    override fun startDragging(
        browser: CefBrowser?,
        dragData: CefDragData?,
        mask: Int,
        x: Int,
        y: Int,
    ): Boolean = false

    override fun updateDragCursor(browser: CefBrowser?, operation: Int) {}

    // ---- CefNativeRenderHandler (shared memory) ----

    override fun onPaintWithSharedMem(
        browser: CefBrowser?,
        popup: Boolean,
        dirtyCount: Int,
        shmName: String,
        boostHandle: Long,
        width: Int,
        height: Int,
    ) {
        // With an empty name there is no segment to map.
        if (popup || width <= 0 || height <= 0 || shmName.isEmpty()) return
        try {
            // SharedMemoryCache.get(String, Long) returns null on failure.
            val shm = shmCache.get(shmName, boostHandle) ?: run {
                log.warn("onPaintWithSharedMem: shmCache.get returned null for {}", shmName)
                return
            }
            // Size and dirty count are set before wrapRaster, so the wrapped view matches this
            // frame.
            shm.width = width
            shm.height = height
            shm.setDirtyRectsCount(dirtyCount)
            // The lock is held only for the copy. The finally also unlocks when wrapRaster yields
            // null and the method returns early.
            shm.lock()
            val img = try {
                val buf = shm.wrapRaster() ?: return
                toBufferedImage(buf, width, height)
            } finally {
                shm.unlock()
            }
            frameRef.set(img)
            repaint()
        } catch (t: Throwable) {
            log.warn("onPaintWithSharedMem: error reading shm={}: {}", shmName, t.message)
        }
    }

    override fun disposeNativeResources() {
        // With the frame cleared, paint() falls back to black.
        frameRef.set(null)
    }

    /**
     * Returns the most-recently painted [BufferedImage], or `null` if Chromium hasn't
     * delivered a frame yet.
     */
    fun lastFrame(): BufferedImage? = frameRef.get()

    // ---- Canvas paint ----

    override fun paint(g: Graphics) {
        val img = frameRef.get()
        if (img != null) {
            // The frame is scaled to the current panel size, so during a resize the old frame is
            // stretched until a new one arrives.
            g.drawImage(img, 0, 0, width, height, null)
        } else {
            g.color = Color.BLACK
            g.fillRect(0, 0, width, height)
        }
    }

    override fun update(g: Graphics) {
        // Suppress the default Canvas.update() fill (which would clear to background
        // colour) — we paint the whole surface anyway.
        paint(g)
    }

    // ---- helpers ----

    /**
     * Convert a CEF native-byte-order BGRA `ByteBuffer` to a `BufferedImage` whose ARGB
     * pixels are written via `DataBufferInt`. Costs one copy per frame.
     */
    private fun toBufferedImage(buf: ByteBuffer, w: Int, h: Int): BufferedImage {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val pixels = (img.raster.dataBuffer as DataBufferInt).data
        val src = buf.order(java.nio.ByteOrder.nativeOrder())
        // Reading starts at byte 0 whatever position earlier use left. The buffer must hold 4 × n
        // bytes, or get() throws BufferUnderflowException.
        src.rewind()
        // CEF paints BGRA bytes: B, G, R, A per pixel.
        // AWT TYPE_INT_ARGB packs ARGB into a 4-byte int as A<<24 | R<<16 | G<<8 | B.
        val n = minOf(pixels.size, w * h)
        // n is at most w × h. A 2×2 frame reads 16 bytes.
        for (i in 0 until n) {
            val b = src.get().toInt() and 0xFF
            val g = src.get().toInt() and 0xFF
            val r = src.get().toInt() and 0xFF
            val a = src.get().toInt() and 0xFF
            // Example: bytes B=0x10, G=0x20, R=0x30, A=0xFF give 0xFF302010.
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        return img
    }
}
