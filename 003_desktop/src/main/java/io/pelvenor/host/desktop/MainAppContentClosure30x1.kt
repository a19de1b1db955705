package io.pelvenor.host.desktop

internal object MainAppContentClosure30x1 : (String) -> Unit {
    override fun invoke(text: String) {
        copyToClipboard(text)
    }
}
