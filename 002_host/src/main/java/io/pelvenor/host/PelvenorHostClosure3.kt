package io.pelvenor.host

/** Default no-op hook of [PelvenorHost]. */
internal class PelvenorHostClosure3 : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
