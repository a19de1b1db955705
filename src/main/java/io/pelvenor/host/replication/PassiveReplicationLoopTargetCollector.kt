package io.pelvenor.host.replication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * On each new target, stops the running connection and, if there is a
 * target, starts a new one in [scope].
 */
internal class PassiveReplicationLoopTargetCollector(
    private val loop: PassiveReplicationLoop,
    private val scope: CoroutineScope,
) : FlowCollector<PassiveReplicationLoop.Target?> {

    override suspend fun emit(target: PassiveReplicationLoop.Target?) {
        // Waits until the old connection has fully stopped, so two connections never run at once.
        loop.connectionJob?.cancelAndJoin()
        loop.connectionJob = null
        // A null target only stops replication.
        if (target == null) return
        loop.connectionJob = scope.launch { loop.runConnection(target) }
    }
}
