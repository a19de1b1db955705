package io.pelvenor.host

import java.util.concurrent.atomic.AtomicReference

/**
 * Drains the abandoned databases of a group and records [groupKey] in [refusedFor] when the drain
 * reports true, otherwise clears it.
 */
internal class AbandonedDrainTask(
    private val refusedFor: AtomicReference<String?>,
    private val receiver: NativeBackendRuntime,
    private val keep: String,
    private val paired: String,
    private val configured: NativeLocalConfiguration,
    private val own: List<AbandonedDatabase>,
    private val groupKey: String?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Keying the refusal by group makes the caller skip further drains until the cluster,
        // hosting ability or token changes. A clean run clears it, so drains resume on the retry
        // cadence.
        refusedFor.set(
            if (drainAbandoned(requireNotNull(receiver.databases), keep, receiver.cloudOrigin, paired, configured.id, receiver.userAgent, own)) groupKey
            else null
        )
    }
}
