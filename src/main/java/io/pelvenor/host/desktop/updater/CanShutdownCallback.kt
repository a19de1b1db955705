package io.pelvenor.host.desktop.updater

import com.sun.jna.Callback

/**
 * JNA callback WinSparkle asks whether the app may shut down for an update; returns 1 for yes.
 */
fun interface CanShutdownCallback : Callback {
    /**
     * Return 1 to allow the shutdown; the native side expects a no-argument int.
     */
    fun invoke(): Int
}
