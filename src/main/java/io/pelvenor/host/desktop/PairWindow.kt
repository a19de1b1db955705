/*
 * Renders a fixed-size, non-resizable desktop window for pairing with the cloud, driven entirely
 * by a caller-held state object and a set of action callbacks. The top-level composable picks one
 * of four body composables from the state's flags. Only the code body holds local state: a
 * countdown that restarts for each new code string and feeds the tile, countdown and instruction
 * helpers. No button here mutates state; each forwards to a callback, so what the window shows
 * changes only when the caller passes in updated state.
 */
package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing
import io.pelvenor.host.desktop.theme.PelvenorTheme
import kotlinx.coroutines.delay

/** Lifetime of a pairing code, in seconds. */
private const val PAIR_CODE_TTL_SECONDS = 300

/**
 * Cloud pairing window.
 *
 * Four visual states:
 * - **REQUESTING** — "Generating pairing code…" spinner while no code,
 *   failure or pairing result is known yet.
 * - **CODE** — one tile per code character, "Expires in M:SS" countdown,
 *   "Open admin" button pre-filled with the code, secondary "Copy code"
 *   button. When the countdown hits zero the code tiles grey out and
 *   "Generate new code" replaces the primary button.
 * - **FAILED** — "Couldn't reach the cloud" (or the HTTP status the cloud
 *   rejected the request with) in a red panel with Retry / Cancel.
 * - **PAIRED** — check mark, "Paired with cloud", Done button. If
 *   [PairWindowState.persistWarning] is non-null, the body text becomes
 *   the warning and turns red.
 */
@Composable
fun PairWindow(
    state: PairWindowState,
    actions: PairWindowActions,
) {
    // Returning before the Window call removes the window from composition. The window state and
    // icon below are therefore created afresh each time visible turns true again.
    if (!state.visible) return

    // Centered at 400 by 540 dp. Together with resizable = false, this fixes the space that each
    // of the four bodies must fit into.
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        width = 400.dp, height = 540.dp,
    )
    // remember keeps the icon result across recompositions, so it is computed once for each time
    // the window is shown.
    val icon = remember { loadWindowIcon() }

    // The title-bar close goes to the same onClose callback as Cancel and Done. Nothing here sets
    // visible to false; that is left to the caller.
    Window(
        onCloseRequest = actions.onClose,
        state = windowState,
        title = "Pair with Pelvenor Cloud",
        icon = icon,
        resizable = false,
    ) {
        PelvenorTheme {
            Box(
                modifier = Modifier.fillMaxSize().background(PelvenorColors.bg)
                    .padding(PelvenorSpacing.lg),
            ) {
                // Branch order settles conflicting flags. paired wins over everything, then a
                // non-null code beats the failure flag, so with code set and failed true the code
                // body still shows. The spinner appears only when none of these apply.
                when {
                    state.paired -> SuccessState(
                        persistWarning = state.persistWarning,
                        onClose = actions.onClose,
                    )
                    state.code != null -> CodeState(
                        code = state.code,
                        onCopyCode = actions.onCopyCode,
                        onOpenAdmin = actions.onOpenAdmin,
                        onRegenerate = actions.onRegenerate,
                    )
                    // Retry reuses the regenerate callback, so a retry after failure and a new
                    // code after expiry start the same way.
                    state.failed -> FailedState(
                        onRetry = actions.onRegenerate,
                        onClose = actions.onClose,
                        httpStatus = state.failedHttpStatus,
                    )
                    else -> RequestingState()
                }
            }
        }
    }
}

@Composable
private fun RequestingState() {
    // The spacers above and below give the spinner and its label vertical room inside the padded
    // box.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(PelvenorSpacing.lg))
        CircularProgressIndicator(color = PelvenorColors.action)
        Text(
            "Generating pairing code…",
            color = PelvenorColors.textMuted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(PelvenorSpacing.lg))
    }
}

@Composable
private fun CodeState(
    code: String,
    onCopyCode: (String) -> Unit,
    onOpenAdmin: (String) -> Unit,
    onRegenerate: () -> Unit,
) {
    // Tick every 250ms against a fixed expiry deadline so the M:SS
    // display updates smoothly. Resets whenever the code string changes
    // (e.g. user clicks "Generate new code").
    var secondsLeft by remember(code) { mutableStateOf(PAIR_CODE_TTL_SECONDS) }
    // Keyed on the code, so a new string cancels the running loop at its delay and starts another.
    // The new deadline is measured from that moment, not from when the cloud issued the code.
    LaunchedEffect(code) {
        val expiresAt = System.currentTimeMillis() + PAIR_CODE_TTL_SECONDS * 1000L
        while (true) {
            // With 299,750 ms left, floor division gives 299 and the label reads 4:59. With 999 ms
            // left it gives 0, so the code counts as expired up to a second before the deadline.
            // coerceAtLeast turns a negative remainder from a late tick into 0.
            val ms = expiresAt - System.currentTimeMillis()
            secondsLeft = (ms / 1000L).coerceAtLeast(0).toInt()
            if (secondsLeft <= 0) break
            // The quarter-second tick means the shown second lags the real one by at most 250 ms.
            delay(250L)
        }
        secondsLeft = 0
    }
    // This flag drives tile dimming, the countdown label, which primary button shows and whether
    // copying is enabled.
    val expired = secondsLeft <= 0

    Column(
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
    ) {
        Text(
            "PAIRING CODE",
            color = PelvenorColors.textMuted, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Code tile row. Each non-separator char is rendered into its
        // own PelvenorColors.border-bordered tile; "-" becomes a plain dash.
        CodeTiles(code, dimmed = expired)

        TtlCountdown(secondsLeft = secondsLeft, expired = expired)

        InstructionList(code)

        // Both branches fill the same full-width slot, so the layout does not shift when the code
        // expires.
        if (expired) {
            Button(
                onClick = onRegenerate,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PelvenorColors.action,
                    contentColor = PelvenorColors.actionText,
                ),
            ) { Text("Generate new code", fontWeight = FontWeight.SemiBold) }
        } else {
            // The lambda captures this composition's code, so the callback receives the string
            // currently on screen.
            Button(
                onClick = { onOpenAdmin(code) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PelvenorColors.action,
                    contentColor = PelvenorColors.actionText,
                ),
            ) { Text("Open admin.pairing-portal.example", fontWeight = FontWeight.SemiBold) }
        }

        // After expiry the button stays in place but is disabled, so an expired code can't be
        // copied.
        OutlinedButton(
            onClick = { onCopyCode(code) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !expired,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PelvenorColors.text,
            ),
        ) { Text("Copy code") }
    }
}

@Composable
private fun CodeTiles(code: String, dimmed: Boolean) {
    // All three looks hinge on one flag: expired tiles are muted, struck through and drawn on a
    // muted background together.
    val textColor = if (dimmed) PelvenorColors.textSubtle else PelvenorColors.text
    val strike = if (dimmed) TextDecoration.LineThrough else TextDecoration.None
    val tileBg = if (dimmed) PelvenorColors.surfaceMuted else PelvenorColors.surface

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The index only decides spacing. Every non-dash character except the one at the last
        // index is followed by a 6 dp gap, and dash boxes add none. For "AB-CD", the gaps fall
        // after A, B and C.
        code.forEachIndexed { i, ch ->
            if (ch == '-') {
                // The separator is narrower than a tile (12 dp against 44 dp) but shares its 56 dp
                // height, so the row keeps an even height.
                Box(
                    modifier = Modifier.width(12.dp).height(56.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("–", color = PelvenorColors.textSubtle, fontSize = 24.sp)
                }
            } else {
                Box(
                    modifier = Modifier
                        .size(width = 44.dp, height = 56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(tileBg)
                        .border(1.dp, PelvenorColors.border, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Monospace keeps every glyph the same width inside its fixed-size tile.
                    Text(
                        text = AnnotatedString(ch.toString()),
                        color = textColor,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        textDecoration = strike,
                    )
                }
                if (i != code.lastIndex) Spacer(Modifier.width(6.dp))
            }
        }
    }
}

@Composable
private fun TtlCountdown(secondsLeft: Int, expired: Boolean) {
    // Example: 125 seconds gives mm = 2 and ss = "05", so the label reads "Expires in 2:05".
    // Minutes are not padded, so the starting value of 300 shows as 5:00.
    val mm = secondsLeft / 60
    val ss = (secondsLeft % 60).toString().padStart(2, '0')
    val label = if (expired) "Code expired" else "Expires in $mm:$ss"
    val dotColor = if (expired) PelvenorColors.danger else PelvenorColors.warning

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description gives screen readers the state that the dot's color alone would
        // otherwise carry.
        Box(
            modifier = Modifier.size(8.dp).clip(CircleShape)
                .background(dotColor)
                .semantics { contentDescription = if (expired) "expired" else "active" },
        )
        Text(
            label,
            color = PelvenorColors.textMuted, fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun InstructionList(code: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
    ) {
        // Only step three embeds the live code, and it is the only highlighted row.
        InstructionRow(1, "Open admin.pairing-portal.example")
        InstructionRow(2, "Sign in to your org")
        InstructionRow(3, "Enter this code: $code", highlighted = true)
    }
}

@Composable
private fun InstructionRow(num: Int, text: String, highlighted: Boolean = false) {
    val badgeBg = if (highlighted) PelvenorColors.action else PelvenorColors.border
    val textColor = if (highlighted) PelvenorColors.text else PelvenorColors.textMuted
    // mergeDescendants makes the number badge and the text one accessibility node, so each step is
    // read as a single item.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
    ) {
        Box(
            modifier = Modifier.size(20.dp).clip(CircleShape).background(badgeBg),
            contentAlignment = Alignment.Center,
        ) {
            // Highlighted badges use the action background, so the number switches to the matching
            // action text color to stay readable.
            Text(
                "$num",
                color = if (highlighted) PelvenorColors.actionText else PelvenorColors.text,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text,
            color = textColor, fontSize = 12.sp,
        )
    }
}

@Composable
private fun FailedState(onRetry: () -> Unit, onClose: () -> Unit, httpStatus: Int?) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(PelvenorSpacing.md))
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(PelvenorColors.danger.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // clearAndSetSemantics hides the decorative glyph from accessibility and leaves the
            // headline to carry the meaning.
            Text(
                "!", color = PelvenorColors.danger,
                fontSize = 32.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        // A non-null status means the cloud answered and refused; null means it was not reached at
        // all. Example: 403 gives the headline "The cloud rejected the request (HTTP 403)" with
        // the refusal body text.
        val (headline, body) = if (httpStatus != null) {
            "The cloud rejected the request (HTTP $httpStatus)" to
                "The cloud server was reachable but refused the " +
                "pairing request. Try again or contact support if the " +
                "problem persists."
        } else {
            "Couldn't reach the cloud" to
                "Check this machine's internet connection and try again. " +
                "Pairing only needs the cloud once — devices on the LAN " +
                "keep working without it."
        }
        Text(
            headline,
            color = PelvenorColors.text, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            body,
            color = PelvenorColors.textMuted, fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(PelvenorSpacing.sm))
        // Retry is the filled primary action. Cancel goes to the same close callback as the
        // window's title bar.
        Button(
            onClick = onRetry, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = PelvenorColors.action,
                contentColor = PelvenorColors.actionText,
            ),
        ) { Text("Retry") }
        OutlinedButton(
            onClick = onClose, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PelvenorColors.text,
            ),
        ) { Text("Cancel") }
    }
}

@Composable
private fun SuccessState(persistWarning: String?, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(PelvenorSpacing.md))
        // Same 56 dp circle as the failure body, tinted with the action color at 18% alpha instead
        // of the danger color.
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(PelvenorColors.action.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is hidden from accessibility like the failure glyph; the "Paired with
            // cloud" headline states the result.
            Text(
                "✓", color = PelvenorColors.action,
                fontSize = 32.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        Text(
            "Paired with cloud",
            color = PelvenorColors.text, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A non-null persistWarning replaces the body text and is shown
        // in the danger color, without changing the headline.
        val body = persistWarning ?: (
            "The offline replay log is now draining. You can close " +
                "this window — pairing persists across restarts."
            )
        // The color follows the same null test as the body text, so the warning text and the
        // danger color always appear together.
        val bodyColor = if (persistWarning != null) PelvenorColors.danger else PelvenorColors.textMuted
        Text(
            body,
            color = bodyColor, fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(PelvenorSpacing.sm))
        // Done only calls onClose; this body triggers no other action.
        Button(
            onClick = onClose, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = PelvenorColors.action,
                contentColor = PelvenorColors.actionText,
            ),
        ) { Text("Done") }
    }
}
