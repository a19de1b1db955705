/*
 * Chooses manifest-backed inventory storage by OS: the Windows variant when os.name starts with
 * "Windows" in any case, otherwise the file-based one.
 */
package io.pelvenor.host

import java.io.File

interface NativeInventoryStorage {
    fun read(): Map<String, ExpectedStorage>
    fun write(entries: Map<String, ExpectedStorage>)
}

fun nativeInventoryStorage(manifest: File): NativeInventoryStorage =
    if (System.getProperty("os.name").startsWith("Windows", true))
        WindowsInventoryStorage(manifest)
    else
        FileInventoryStorage(manifest)
