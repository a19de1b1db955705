package io.pelvenor.host.desktop

internal object CopyToClipboard : (String) -> Unit {
    override fun invoke(text: String) {
        copyToClipboard(text)
    }
}
