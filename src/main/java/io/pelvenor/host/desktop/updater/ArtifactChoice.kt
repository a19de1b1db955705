package io.pelvenor.host.desktop.updater

/**
 * Result of picking an installer artifact suffix for the running OS + architecture.
 */
sealed interface ArtifactChoice {
    /**
     * A supported platform+arch pair.
     *
     * @property suffix The artifact suffix, e.g. `"linux-x64"`.
     */
    data class Available(val suffix: String) : ArtifactChoice

    /**
     * Unsupported platform+arch pair.
     *
     * @property reason Human-readable explanation suitable for a toast or CLI error message.
     */
    data class Unsupported(val reason: String) : ArtifactChoice
}
