package io.pelvenor.host.desktop

object NoOpAutoStart : AutoStart {
    override fun isInstalled(): Boolean = false

    override fun isInstallable(): Boolean = false

    override fun install(): Boolean = false

    override fun uninstall() = true
}
