/*
 * Maps relative resource paths onto one fixed, package-specific composeResources folder, then
 * reads their bytes or resolves their URI through the Compose resources library.
 */
package io.pelvenor.host.desktop

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@Suppress(
    "UnusedReceiverParameter",
    "ClassName",
    "RedundantVisibilityModifier",
)
@OptIn(InternalResourceApi::class)
@StabilityInferred(parameters = 1)
object Res {
  /**
   * Suspends while reading, and the path is appended as given, so "/a.png" becomes a double slash
   * after the prefix.
   */
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/io.pelvenor.host.desktop/$path")

  /**
   * Uses the same prefix as readBytes, so both resolve the same relative paths.
   */
  fun getUri(path: String): String =
      getResourceUri("composeResources/io.pelvenor.host.desktop/$path")

  @StabilityInferred(parameters = 1)
  object drawable

  @StabilityInferred(parameters = 1)
  object string

  @StabilityInferred(parameters = 1)
  object array

  @StabilityInferred(parameters = 1)
  object plurals

  @StabilityInferred(parameters = 1)
  object font
}
