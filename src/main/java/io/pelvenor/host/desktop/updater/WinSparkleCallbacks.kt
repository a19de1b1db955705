package io.pelvenor.host.desktop.updater

/**
 * Wires WinSparkle's lifecycle callbacks.
 *
 * Each callback is kept as a Kotlin property so the GC cannot reclaim the
 * function object while the native updater holds a raw function-pointer to
 * it.  The caller must keep a reference to this instance for as long as the
 * updater is running.
 */
class WinSparkleCallbacks(
    onShutdown: () -> Unit,
    onError: () -> Unit,
    onSuccess: () -> Unit,
) {
    private val error: VoidCallback = object : VoidCallback {
        override fun invoke() {
            onError()
        }
    }
    private val success: VoidCallback = object : VoidCallback {
        override fun invoke() {
            onSuccess()
        }
    }
    private val canShutdown: CanShutdownCallback = object : CanShutdownCallback {
        // Always answers 1, so every shutdown request from the updater is allowed without
        // consulting the app.
        override fun invoke(): Int = 1
    }

    private val shutdown: VoidCallback = object : VoidCallback {
        override fun invoke() {
            onShutdown()
        }
    }

    fun start(sparkle: WinSparkleLibrary) {
        sparkle.win_sparkle_set_error_callback(error)
        sparkle.win_sparkle_set_did_find_update_callback(success)
        // The same callback serves both found and not-found, so onSuccess cannot tell whether an
        // update exists.
        sparkle.win_sparkle_set_did_not_find_update_callback(success)
        sparkle.win_sparkle_set_can_shutdown_callback(canShutdown)
        sparkle.win_sparkle_set_shutdown_request_callback(shutdown)
        // Init comes last so every callback is registered before the updater can fire any of them.
        sparkle.win_sparkle_init()
    }
}
