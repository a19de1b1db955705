package io.pelvenor.host.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Functional reference to `ApplicationScope.exitApplication` on the given
 * receiver.
 */
internal class MainAppContentClosure24x1x1(
    private val receiver: Any?,
) : () -> Unit {
    override fun invoke() {
        (receiver as ApplicationScope).exitApplication()
    }
}
