@file:JvmName("WindowsPackageKt")

package io.pelvenor.host.desktop

/**
 * Decides from the GetCurrentPackageFullName result whether this Windows build
 * runs with package identity. Any result other than the two known ones throws.
 */
internal fun packageIdentityPresent(result: Int): Boolean = when (result) {
  122 -> true // ERROR_INSUFFICIENT_BUFFER: the identity exists
  15700 -> false // APPMODEL_ERROR_NO_PACKAGE: no package identity
  else -> error("GetCurrentPackageFullName failed ($result); refusing an unknown update channel")
}
