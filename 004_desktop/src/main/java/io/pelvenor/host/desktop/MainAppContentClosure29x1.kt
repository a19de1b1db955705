package io.pelvenor.host.desktop

/**
 * Functional reference to the top-level `copyToClipboard`.
 */
internal object MainAppContentClosure29x1 : (String) -> Unit {
    override fun invoke(p0: String) {
        copyToClipboard(p0)
    }
}
