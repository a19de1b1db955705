/*
 * Maps PelvenorColors onto a Material 3 dark color scheme and applies it to composed content
 * through a MaterialTheme wrapper.
 */
package io.pelvenor.host.desktop.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots left unset keep darkColorScheme defaults; each on* color is drawn over its paired slot.
 */
private val PelvenorDarkColorScheme: ColorScheme =
  darkColorScheme(
    primary = PelvenorColors.action,
    onPrimary = PelvenorColors.actionText,
    secondary = PelvenorColors.focus,
    onSecondary = PelvenorColors.bg,
    background = PelvenorColors.bg,
    onBackground = PelvenorColors.text,
    surface = PelvenorColors.surface,
    onSurface = PelvenorColors.text,
    surfaceVariant = PelvenorColors.surfaceMuted,
    onSurfaceVariant = PelvenorColors.textMuted,
    error = PelvenorColors.danger,
    onError = PelvenorColors.dangerText,
    outline = PelvenorColors.border,
  )

@Composable
fun PelvenorTheme(content: @Composable () -> Unit) {
  // Only colors change here; typography and shapes keep their MaterialTheme defaults.
  MaterialTheme(colorScheme = PelvenorDarkColorScheme, content = content)
}
