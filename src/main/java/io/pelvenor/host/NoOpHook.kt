package io.pelvenor.host

/** Default no-op hook of [PelvenorHost]. */
internal class NoOpHook : suspend () -> Unit {
    /**
     * Returns at once, so a default hook adds no effect.
     */
    override suspend fun invoke() = Unit
}
