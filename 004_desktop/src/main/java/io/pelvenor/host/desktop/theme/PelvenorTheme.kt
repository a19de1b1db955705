package io.pelvenor.host.desktop.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val PelvenorDarkColorScheme: ColorScheme =
  darkColorScheme(
    primary = PelvenorColors.Action,
    onPrimary = PelvenorColors.ActionText,
    secondary = PelvenorColors.Focus,
    onSecondary = PelvenorColors.Bg,
    background = PelvenorColors.Bg,
    onBackground = PelvenorColors.Text,
    surface = PelvenorColors.Surface,
    onSurface = PelvenorColors.Text,
    surfaceVariant = PelvenorColors.SurfaceMuted,
    onSurfaceVariant = PelvenorColors.TextMuted,
    error = PelvenorColors.Danger,
    onError = PelvenorColors.DangerText,
    outline = PelvenorColors.Border,
  )

@Composable
fun PelvenorTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = PelvenorDarkColorScheme, content = content)
}
