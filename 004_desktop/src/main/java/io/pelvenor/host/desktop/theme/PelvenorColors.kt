package io.pelvenor.host.desktop.theme

import androidx.compose.ui.graphics.Color

object PelvenorColors {
  val Bg = Color(0xFF0C1222)
  val Surface = Color(0xFF141C2E)
  val SurfaceMuted = Color(0xFF0A0F1C)
  val Border = Color(0xFF1E2D42)
  val Text = Color(0xFFF0F4F8)
  val TextMuted = Color(0xFF8E9DB3)
  val TextSubtle = Color(0xFF94A3B8)
  val Action = Color(0xFF10B981)
  val ActionText = Color(0xFF052E16)
  val ActionHover = Color(0xFF34D399)
  val ActionSecondaryBorder = Color(0xFF2D3C54)
  val Focus = Color(0xFF14B8A6)
  val Danger = Color(0xFFF87171)
  val DangerText = Color(0xFF4C0519)
  val Warning = Color(0xFFFBBF24)
  val Info = Color(0xFF60A5FA)
}
