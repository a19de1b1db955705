/*
 * Shows an in-app update banner that matches the current SparkleUiState, with one private
 * composable per state and the callbacks it needs from SparkleBannerActions. The Available and
 * ReadyToInstall banners keep an armed flag that is keyed on the cycle id observed from
 * SparkleBridge. Their main button therefore disables itself after one tap and re-enables only
 * when a new cycle id arrives. The download banner builds its text and bar from received and total
 * byte counts, and a total that is not positive counts as an unknown size. Every banner gets its
 * shape, fill, border and padding from bannerModifier.
 */
package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.SparkleUiState

/**
 * Update-prompt banner for the given [SparkleUiState]. The update cycle id is
 * observed from [SparkleBridge] and keys the install buttons' armed state.
 */
@Composable
fun SparkleBanner(state: SparkleUiState, actions: SparkleBannerActions) {
    // A new update cycle re-arms the install buttons of the Available and
    // ReadyToInstall banners.
    val cycleId by SparkleBridge.cycleId.collectAsState()
    // Idle emits no UI, so the banner takes up no space. Each other state goes to one banner
    // composable, which gets only the callbacks it uses.
    when (state) {
        is SparkleUiState.Idle -> Unit
        is SparkleUiState.Available -> SparkleAvailableBanner(
            state = state,
            cycleId = cycleId,
            onInstall = actions.onInstall,
            onSkip = actions.onSkip,
        )
        is SparkleUiState.Downloading -> SparkleDownloadingBanner(
            state = state,
            onCancel = actions.onCancelDownload,
        )
        is SparkleUiState.Extracting -> SparkleExtractingBanner(state)
        is SparkleUiState.ReadyToInstall -> SparkleReadyToInstallBanner(
            state = state,
            cycleId = cycleId,
            onInstallAndRelaunch = actions.onInstallAndRelaunch,
            onLater = actions.onLater,
        )
        is SparkleUiState.Installing -> SparkleInstallingBanner()
        is SparkleUiState.CheckFailed -> SparkleErrorBanner(
            reason = state.reason,
            onAcknowledge = actions.onAcknowledgeError,
        )
        is SparkleUiState.UpToDate -> SparkleUpToDateBanner(
            onAcknowledge = actions.onAcknowledgeUpToDate,
        )
    }
}

/** The install button disarms on its first tap so repeated clicks can't queue
 * repeat installs; it re-arms when the update cycle id changes. */
@Composable
private fun SparkleAvailableBanner(
    state: SparkleUiState.Available,
    cycleId: Long,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
) {
    // remember keyed on cycleId creates a fresh true flag whenever the cycle id changes, and keeps
    // a cleared flag across recompositions within the same cycle. If this banner leaves
    // composition, for example when the state moves to Downloading, the flag is discarded, so
    // coming back to Available also re-arms it.
    val installArmed = remember(cycleId) { mutableStateOf(true) }
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update available — v${state.version}",
            color = PelvenorColors.action,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Both buttons use weight(1f), so they split the row width equally whatever their label
        // lengths.
        Row(
            horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The tap clears installArmed before it forwards to onInstall, which disables the
            // button on the next recomposition. Skip has no such guard and stays enabled.
            Button(
                onClick = {
                    installArmed.value = false
                    onInstall()
                },
                modifier = Modifier.weight(1f),
                enabled = installArmed.value,
                colors = ButtonDefaults.buttonColors(containerColor = PelvenorColors.action),
            ) {
                Text("Install Update")
            }
            OutlinedButton(
                onClick = onSkip,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PelvenorColors.textMuted),
            ) {
                Text("Skip This Version")
            }
        }
    }
}

/** Label of the button that stops Sparkle's download. */
private const val sparkleCancelLabel = "Cancel"

/**
 * The text and the bar both come from the same received and total pair, so they agree, and both
 * fall back to an unknown-size form when total is not positive. Cancel is always enabled while
 * this state lasts.
 */
@Composable
private fun SparkleDownloadingBanner(state: SparkleUiState.Downloading, onCancel: () -> Unit) {
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = downloadProgressNote(state.received, state.total),
            color = PelvenorColors.textMuted,
            fontSize = 13.sp,
        )
        // The lambda form of progress gets its value from downloadFraction, which keeps the bar
        // within 0 to 1 and returns 0 for an unknown total.
        LinearProgressIndicator(
            progress = { downloadFraction(state.received, state.total) },
            color = PelvenorColors.action,
            trackColor = updateBannerBorder,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Download progress" },
        )
        OutlinedButton(
            onClick = onCancel,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PelvenorColors.textMuted),
        ) {
            Text(sparkleCancelLabel)
        }
    }
}

/**
 * Unlike the download banner, this one reads a fraction straight from the state and offers no
 * cancel action.
 */
@Composable
private fun SparkleExtractingBanner(state: SparkleUiState.Extracting) {
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Extracting update — v${state.version}…",
            color = PelvenorColors.textMuted,
            fontSize = 13.sp,
        )
        // The progress value is converted to Float and clamped, so a value of 1.2 shows a full bar
        // and a negative value shows an empty one.
        LinearProgressIndicator(
            progress = { state.progress.toFloat().coerceIn(0f, 1f) },
            color = PelvenorColors.action,
            trackColor = updateBannerBorder,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Extraction progress" },
        )
    }
}

/**
 * Mirrors the Available banner: a primary action that disarms once per update cycle, plus a
 * secondary button that is never disabled.
 */
@Composable
private fun SparkleReadyToInstallBanner(
    state: SparkleUiState.ReadyToInstall,
    cycleId: Long,
    onInstallAndRelaunch: () -> Unit,
    onLater: () -> Unit,
) {
    // This uses the same per-cycle arming as the Available banner, so a new cycleId from
    // SparkleBridge yields a fresh true flag.
    val installArmed = remember(cycleId) { mutableStateOf(true) }
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update ready — v${state.version}",
            color = PelvenorColors.action,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The tap disables the button before it calls onInstallAndRelaunch, so the install
            // request is sent only once per cycle. The Later button stays enabled.
            Button(
                onClick = {
                    installArmed.value = false
                    onInstallAndRelaunch()
                },
                modifier = Modifier.weight(1f),
                enabled = installArmed.value,
                colors = ButtonDefaults.buttonColors(containerColor = PelvenorColors.action),
            ) {
                Text("Install & Relaunch")
            }
            OutlinedButton(
                onClick = onLater,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PelvenorColors.textMuted),
            ) {
                Text("Later")
            }
        }
    }
}

@Composable
private fun SparkleInstallingBanner() {
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Installing update…",
            color = PelvenorColors.textMuted,
            fontSize = 13.sp,
        )
        // No progress argument is passed, so this is the indeterminate form of the indicator,
        // which animates without a fraction.
        LinearProgressIndicator(
            color = PelvenorColors.action,
            trackColor = updateBannerBorder,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Installing update" },
        )
    }
}

@Composable
private fun SparkleErrorBanner(reason: String, onAcknowledge: () -> Unit) {
    // The border is the danger color at 35% alpha instead of the shared update border, so the
    // outline matches the red heading.
    Column(
        modifier = bannerModifier(
            bg = errorBannerBg,
            border = PelvenorColors.danger.copy(alpha = 0.35f),
        ),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update check failed",
            color = PelvenorColors.danger,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // reason is shown as given, in smaller muted text beneath the heading.
        Text(
            text = reason,
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
        // OK only forwards to onAcknowledge. The banner stays on screen until the caller passes a
        // different state.
        OutlinedButton(
            onClick = onAcknowledge,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PelvenorColors.text),
        ) {
            Text("OK")
        }
    }
}

@Composable
private fun SparkleUpToDateBanner(onAcknowledge: () -> Unit) {
    Column(
        modifier = bannerModifier(bg = updateBannerBg, border = updateBannerBorder),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Pelvenor Host is up to date",
            color = PelvenorColors.action,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // As with the error banner, OK only calls onAcknowledge, and the banner goes away only
        // when the state changes.
        OutlinedButton(
            onClick = onAcknowledge,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PelvenorColors.text),
        ) {
            Text("OK")
        }
    }
}

/**
 * Modifier order matters here. The clip comes before the background, so the fill follows the 10dp
 * rounded corners. The border is drawn with the same shape. The padding comes last, so it insets
 * the content inside the border rather than adding space outside it.
 */
private fun bannerModifier(bg: Color, border: Color): Modifier =
    Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(bg)
        .border(1.dp, border, RoundedCornerShape(10.dp))
        .padding(PelvenorSpacing.md)

/**
 * A total of zero or less returns 0 instead of dividing by it. As an example, 5,242,880 received
 * of 10,485,760 gives 0.5, and a received count above the total is clamped to 1.
 */
private fun downloadFraction(received: Long, total: Long): Float =
    if (total <= 0L) 0f else (received.toFloat() / total.toFloat()).coerceIn(0f, 1f)

/**
 * The sizes are in binary megabytes (1,048,576 bytes each). As an example, 1,572,864 received of
 * 10,485,760 gives "Downloading 1.5 MB of 10.0 MB". Kotlin's format uses the default locale, so
 * the decimal separator follows the system settings.
 */
private fun downloadProgressNote(received: Long, total: Long): String {
    // An unknown total shows a plain label without sizes, which matches the empty bar that
    // downloadFraction returns for the same case.
    if (total <= 0L) return "Downloading…"
    val mb = 1024.0 * 1024.0
    val rxMb = received / mb
    val totalMb = total / mb
    return "Downloading %.1f MB of %.1f MB".format(rxMb, totalMb)
}
