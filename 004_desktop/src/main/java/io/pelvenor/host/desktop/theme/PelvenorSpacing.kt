package io.pelvenor.host.desktop.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object PelvenorSpacing {
  val Xs: Dp = 4.dp
  val Sm: Dp = 8.dp
  val Md: Dp = 16.dp
  val Lg: Dp = 24.dp
  val Xl: Dp = 32.dp
}
