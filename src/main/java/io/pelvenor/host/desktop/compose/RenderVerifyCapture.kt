/*
 * Takes a Robot screenshot of the verification browser once the checks before it pass. It also
 * estimates the image's color variety by sampling pixels.
 */
package io.pelvenor.host.desktop.compose

import java.awt.Component
import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities

internal fun captureWindowedBrowser(component: Component): BufferedImage {
    check(component.isShowing) { "The verification browser is not showing" }
    val window = checkNotNull(SwingUtilities.getWindowAncestor(component)) {
        "The verification browser has no window"
    }
    // The capture reads screen pixels, so the browser window has to be in front.
    window.toFront()
    window.requestFocus()
    // toFront and requestFocus are requests that may not take effect at once. Failing here keeps
    // another window's pixels out of the capture.
    check(window.isActive) { "The verification browser window is not active" }
    val configuration = checkNotNull(component.graphicsConfiguration) {
        "The verification browser has no screen configuration"
    }
    val bounds = Rectangle(component.locationOnScreen, component.size)
    // A zero-size region, or one that spills off this screen, would capture nothing or the wrong
    // pixels, so both are rejected.
    check(bounds.width > 0 && bounds.height > 0 && configuration.bounds.contains(bounds)) {
        "The verification browser bounds $bounds are outside screen ${configuration.bounds}"
    }
    return Robot(configuration.device).createScreenCapture(bounds)
}

internal fun distinctColors(image: BufferedImage): Int {
    val colors = HashSet<Int>()
    // Samples every 13th pixel in each direction. For a 100x40 image that is 8 columns times 4
    // rows, so 32 reads. The result is the number of distinct RGB values.
    for (x in 0 until image.width step 13) {
        for (y in 0 until image.height step 13) colors.add(image.getRGB(x, y))
    }
    return colors.size
}
