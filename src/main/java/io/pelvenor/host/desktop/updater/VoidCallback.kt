package io.pelvenor.host.desktop.updater

import com.sun.jna.Callback

/**
 * JNA callback that takes no arguments and returns nothing.
 */
fun interface VoidCallback : Callback {
    /**
     * JNA calls this from native code; the instance must stay strongly referenced while
     * registered.
     */
    fun invoke()
}
