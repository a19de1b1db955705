package io.pelvenor.host.desktop

/**
 * Functional reference to the top-level `copyToClipboard`.
 */
internal object CopyToClipboard : (String) -> Unit {
    /**
     * Lets copyToClipboard be passed wherever a (String) -> Unit is expected.
     */
    override fun invoke(text: String) {
        copyToClipboard(text)
    }
}
