/*
 * Declares the Windows kernel32 function GetCurrentPackageFullName as a JNA stdcall binding.
 */
package io.pelvenor.host.desktop

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

internal interface PackageKernel32 : StdCallLibrary {
    fun GetCurrentPackageFullName(length: IntByReference, name: Pointer?): Int
}
