/*
 * A fixed spacing scale in dp: it doubles from xs to md, then rises in 8dp steps.
 */
package io.pelvenor.host.desktop.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object PelvenorSpacing {
  val xs: Dp = 4.dp
  val sm: Dp = 8.dp
  val md: Dp = 16.dp
  val lg: Dp = 24.dp
  val xl: Dp = 32.dp
}
