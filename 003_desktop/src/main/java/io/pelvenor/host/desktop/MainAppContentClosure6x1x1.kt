package io.pelvenor.host.desktop

internal class MainAppContentClosure6x1x1(private val shutdown: DesktopShutdown) : () -> Unit {
    override fun invoke() {
        shutdown.request()
    }
}
