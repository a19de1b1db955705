/*
 * Coordinates an intentional quit in which request() lets only its first call through and hands
 * dispatch() to the shutdown lifecycle as a callback. dispatch() then launches a coroutine that
 * stops application resources, cleans up the native updater on the IO dispatcher, and finally
 * exits the application, in that order.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.desktop.updater.WinSparkleBridge
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class DesktopShutdown(
  private val scope: CoroutineScope,
  private val stopResources: suspend () -> Unit,
  private val exitApplication: () -> Unit,
  private val cleanupUpdater: suspend () -> Unit = { withContext(Dispatchers.IO) { WinSparkleBridge.cleanup() } },
  private val lifecycle: ShutdownLifecycle = AppShutdown.lifecycle,
) {
  // Flips from false to true once and is never reset, so later request() calls return without
  // reaching the lifecycle.
  private val requested = AtomicBoolean(false)

  fun request() {
    // compareAndSet means two threads calling at once produce a single requestShutdown.
    if (!requested.compareAndSet(false, true)) return
    lifecycle.requestShutdown { dispatch() }
  }

  // Has no once-only guard of its own, so each direct call launches the whole stop, cleanup and
  // exit sequence again.
  internal fun dispatch() {
    // Runs non-cancellable; a failing cleanup step is logged and the remaining steps,
    // including the final exit, still run.
    scope.launch(NonCancellable) {
      try {
        stopResources()
      } catch (error: Throwable) {
        log.error("Application resource cleanup failed during intentional quit", error)
      }

      try {
        cleanupUpdater()
      } catch (error: Throwable) {
        log.error("Native updater cleanup failed during intentional quit", error)
      }

      exitApplication()
    }
  }

  private companion object {
    val log: Logger = LoggerFactory.getLogger(DesktopShutdown::class.java)
  }
}
