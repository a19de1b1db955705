/*
 * Shows a fixed-size, centered desktop welcome window with a wordmark, status text, an optional
 * launch-at-login checkbox and two full-width action buttons. WelcomeWindow keeps no app state of
 * its own: visibility, the checkbox value and whether the checkbox appears all come from the
 * caller. Every user action (close, toggle, either button) only calls a caller-supplied lambda, so
 * the caller must change its inputs for the window to change. The private Wordmark and TrayHint
 * composables each load and remember the brand mark independently.
 */
package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing
import io.pelvenor.host.desktop.theme.PelvenorTheme

/**
 * First-run welcome window. Lets the user know Pelvenor is up and running in the
 * tray, and exposes the two onboarding actions:
 *
 *  - "Connect this host to Pelvenor" → [onPairWithCloud].
 *  - "Open Pelvenor Desk" → [onOpenDeskApp].
 *
 * The "launch at login" checkbox is only shown when auto-install is available;
 * toggling it calls [onLaunchAtLoginChange].
 */
@Composable
fun WelcomeWindow(
    visible: Boolean,
    launchAtLogin: Boolean,
    launchAtLoginInstallable: Boolean,
    onLaunchAtLoginChange: (Boolean) -> Unit,
    onPairWithCloud: () -> Unit,
    onOpenDeskApp: () -> Unit,
    onClose: () -> Unit,
) {
    // Returning before any remember call drops the window and its remembered state from
    // composition, so when visible turns true again the window is rebuilt centered at 420 by 540.
    if (!visible) return
    val windowState = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.Center),
        width = 420.dp,
        height = 540.dp,
    )
    // remember caches the icon, so loadWindowIcon runs once while this window stays in composition
    // rather than on every recomposition.
    val icon = remember { loadWindowIcon() }
    // Closing only forwards to onClose; the window disappears only when the caller sets visible to
    // false and the early return removes it from composition.
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "Welcome to Pelvenor Host",
        icon = icon,
        resizable = false,
    ) {
        // The theme is applied inside the window content, so everything in this window is drawn
        // under PelvenorTheme.
        PelvenorTheme {
            androidx.compose.foundation.layout.Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .background(PelvenorColors.bg)
                    .padding(PelvenorSpacing.lg),
                contentAlignment = Alignment.TopStart,
            ) {
                // spacedBy inserts an md gap between every pair of children, so the explicit
                // Spacers add to that gap rather than replacing it.
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The first child gets no gap before it, so the space above the wordmark is
                    // just sm.
                    androidx.compose.foundation.layout.Spacer(
                        androidx.compose.ui.Modifier.height(PelvenorSpacing.sm),
                    )
                    Wordmark()
                    Text(
                        "Pelvenor Host is running",
                        color = PelvenorColors.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Devices on this network can now connect. Pelvenor now lives in " +
                            "the system tray — look for the icon in your menu bar on " +
                            "macOS, the system tray on Windows, or the status area on " +
                            "Linux.",
                        color = PelvenorColors.textMuted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The tray hint sits directly under the platform text as a visual cue of the
                    // icon to look for.
                    TrayHint()
                    // When installing is unavailable the whole row is skipped and launchAtLogin
                    // has no effect on the layout.
                    if (launchAtLoginInstallable) {
                        // mergeDescendants makes the checkbox and its label one accessibility
                        // node; the empty block adds no semantics of its own.
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement =
                                Arrangement.spacedBy(PelvenorSpacing.xs),
                            modifier = androidx.compose.ui.Modifier.semantics(
                                mergeDescendants = true,
                            ) {},
                        ) {
                            // The checkbox is controlled: its state comes only from launchAtLogin,
                            // so a click just reports the new value and the box stays as is until
                            // the caller passes that value back. Only the box itself is clickable,
                            // not the label.
                            Checkbox(
                                checked = launchAtLogin,
                                onCheckedChange = onLaunchAtLoginChange,
                                colors = CheckboxDefaults.colors(
                                    checkedColor = PelvenorColors.action,
                                    checkmarkColor = PelvenorColors.actionText,
                                ),
                            )
                            Text(
                                "Launch at login",
                                color = PelvenorColors.text,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // This Spacer is placed between two md gaps, so the buttons sit md + xs + md
                    // below the item above them.
                    androidx.compose.foundation.layout.Spacer(
                        androidx.compose.ui.Modifier.height(PelvenorSpacing.xs),
                    )
                    // Filled in the action color, this is the primary action; it and the outlined
                    // button below both stretch to the column width.
                    Button(
                        onClick = onPairWithCloud,
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PelvenorColors.action,
                            contentColor = PelvenorColors.actionText,
                        ),
                    ) { Text("Connect this host to Pelvenor") }
                    // The outlined style with text-colored content marks this as the secondary
                    // action.
                    OutlinedButton(
                        onClick = onOpenDeskApp,
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = PelvenorColors.text,
                        ),
                    ) { Text("Open Pelvenor Desk") }
                }
            }
        }
    }
}

// Wordmark row — brand-mark icon next to the all-caps PELVENOR.
@Composable
private fun Wordmark() {
    // Each helper remembers its own painter, so loadBrandMark runs once per helper, twice while
    // the window is shown.
    val brandMark = remember { loadBrandMark() }
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
    ) {
        // A null contentDescription marks the image as decorative, since the PELVENOR text beside
        // it carries the meaning.
        androidx.compose.foundation.Image(
            painter = brandMark,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier
                .size(28.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
        )
        Text(
            "PELVENOR",
            color = PelvenorColors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

// Tiny tray-icon hint row — pairs the brand-mark with a "find it here" cue so
// first-time users know where to look.
@Composable
private fun TrayHint() {
    val brandMark = remember { loadBrandMark() }
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.xs),
    ) {
        // Same brand mark at 16 dp with proportionally smaller rounding, and also decorative for
        // accessibility.
        androidx.compose.foundation.Image(
            painter = brandMark,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier
                .size(16.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp)),
        )
        // This cue is the same on every platform, while the body text above spells out the
        // per-platform tray locations.
        Text(
            "Find Pelvenor near the clock",
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
    }
}
