package io.pelvenor.host.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Functional reference to `ApplicationScope.exitApplication` on the given
 * receiver.
 */
internal class ExitApplication(private val receiver: ApplicationScope) : () -> Unit {
    /**
     * Lets exitApplication be passed wherever a plain () -> Unit callback is expected.
     */
    override fun invoke() {
        receiver.exitApplication()
    }
}
