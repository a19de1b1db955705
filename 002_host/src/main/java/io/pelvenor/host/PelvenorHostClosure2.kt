package io.pelvenor.host

/** Default no-op hook of [PelvenorHost]. */
internal class PelvenorHostClosure2 : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
