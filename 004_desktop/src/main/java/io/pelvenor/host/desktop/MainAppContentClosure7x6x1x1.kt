package io.pelvenor.host.desktop

import androidx.compose.ui.window.ApplicationScope

internal class MainAppContentClosure7x6x1x1(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
