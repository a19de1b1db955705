package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.NativeBackendRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class OutageProbe(private val scope: CoroutineScope, private val runtime: NativeBackendRuntime) {
    private val log = LoggerFactory.getLogger(OutageProbe::class.java)
    val config: StateFlow<BackendConfig> = runtime.config
    private val started = AtomicBoolean(false)
    private var task: Job? = null

    fun start() {
        if (!started.compareAndSet(false, true)) return
        task = scope.launch {
            try { runtime.start(scope) } catch (error: CancellationException) { throw error } catch (error: Exception) { runtime.stop(); log.error("Native backend startup failed", error) }
        }
    }

    suspend fun stop() {
        task?.cancelAndJoin()
        task = null
        runtime.stop()
    }
}
