/*
 * Turns the updater's current state into one of five banner layouts, or into nothing, for the
 * desktop host's update flow. UpdateBanner is the only public entry point. It picks a private
 * banner for each state and sends user actions back through the callbacks it was given, so no
 * banner keeps state of its own and every change comes from the caller passing a new UpdaterState.
 * All banners share one full-width, rounded, bordered column. The informational ones use the
 * update background and border, and the failure ones use the error background with a translucent
 * danger border.
 */
package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Renders the update-state UI as a banner that surfaces non-trivial
 * update states.
 *
 * ### State mapping
 *
 * - [UpdaterState.Available] — surface the banner with Download /
 *   Skip CTAs.
 * - [UpdaterState.Downloading] — surface a thin progress bar with
 *   the current progress note.
 * - [UpdaterState.NoInstallerForOs] — surface a "no installer for
 *   your OS yet" message + link to the release notes.
 * - [UpdaterState.DownloadFailed] / `VerifyFailed` / `LaunchFailed`
 *   — error banners with a CTA where appropriate.
 * - [UpdaterState.CheckFailed] — a small retry banner.
 * - [UpdaterState.Idle] / `Checking` / `UpToDate` — render nothing.
 *
 * This composable does not auto-check on render — the download flow
 * is gated on the user tapping Download.
 *
 * Stylings use the project's [PelvenorColors] tokens. No Surface
 * wrappers, no shadows.
 */
@Composable
public fun UpdateBanner(
    state: UpdaterState,
    onDownload: (UpdaterState.Available) -> Unit,
    onSkip: (version: String) -> Unit,
    onOpenReleasePage: (url: String) -> Unit,
    onCheckForUpdate: () -> Unit = {},
    onRetryDownload: (() -> Unit)? = null,
) {
    // The first three states emit no composable, so the banner takes up no space in the parent
    // layout. DownloadFailed takes both its label and its action from the same null check on
    // onRetryDownload. With a retry handler the button retries, and without one it opens
    // state.releaseUrl, so the label and the action always agree.
    when (state) {
        is UpdaterState.Idle,
        is UpdaterState.Checking,
        is UpdaterState.UpToDate,
        -> Unit

        is UpdaterState.Available -> AvailableBanner(
            state = state,
            onDownload = onDownload,
            onSkip = onSkip,
        )

        is UpdaterState.Downloading -> DownloadingBanner(state)

        is UpdaterState.DownloadFailed -> ErrorBanner(
            title = "Download failed",
            reason = state.reason,
            ctaLabel = if (onRetryDownload != null) "Try again" else "View release page",
            onCta = onRetryDownload ?: { onOpenReleasePage(state.releaseUrl) },
        )

        is UpdaterState.VerifyFailed -> ErrorBanner(
            title = "Update verification failed",
            reason = state.reason,
            ctaLabel = "View release page",
            onCta = { onOpenReleasePage(state.releaseUrl) },
        )

        is UpdaterState.LaunchFailed -> ErrorBanner(
            title = "Could not launch installer",
            reason = state.reason,
            ctaLabel = null,
            onCta = null,
        )

        is UpdaterState.NoInstallerForOs -> NoInstallerBanner(
            state = state,
            onOpenReleasePage = onOpenReleasePage,
        )

        is UpdaterState.CheckFailed -> CheckFailedBanner(
            state = state,
            onRetry = onCheckForUpdate,
        )
    }
}

/**
 * Offers the two choices for a newer version. Download hands back the whole Available state so the
 * caller has everything it needs to start the download. Skip hands back only the version string.
 */
@Composable
private fun AvailableBanner(
    state: UpdaterState.Available,
    onDownload: (UpdaterState.Available) -> Unit,
    onSkip: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(updateBannerBg)
            .border(1.dp, updateBannerBorder, RoundedCornerShape(10.dp))
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update available — v${state.latestVersion}",
            color = PelvenorColors.action,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // This 2.dp is added on top of the PelvenorSpacing.sm gap from spacedBy, so the title sits
        // a little further from the buttons than the column spacing alone would place it.
        Spacer(Modifier.height(2.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both buttons makes them split the row width equally, whatever the
            // lengths of their labels.
            Button(
                onClick = { onDownload(state) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PelvenorColors.action,
                ),
            ) {
                Text(
                    text = "Download",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Only latestVersion goes to onSkip, so the caller identifies the skipped release by
            // its version string alone.
            OutlinedButton(
                onClick = { onSkip(state.latestVersion) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = PelvenorColors.textMuted,
                ),
            ) {
                Text(text = "Skip this version", fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows that a download is in progress. It has no buttons, so the user cannot cancel or skip from
 * this state.
 */
@Composable
private fun DownloadingBanner(state: UpdaterState.Downloading) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(updateBannerBg)
            .border(1.dp, updateBannerBorder, RoundedCornerShape(10.dp))
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // progressNote is the only progress detail shown. Any percentage or byte count has to be
        // written into this text by whoever builds the state.
        Text(
            text = state.progressNote,
            color = PelvenorColors.textMuted,
            fontSize = 13.sp,
        )
        // No progress value is passed, so the bar is indeterminate and does not track how far the
        // download has gone.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = PelvenorColors.action,
            trackColor = updateBannerBorder,
        )
    }
}

/**
 * Shared layout for the download, verify and launch failures: a title in the danger colour, the
 * reason text, and at most one action button.
 */
@Composable
private fun ErrorBanner(
    title: String,
    reason: String,
    ctaLabel: String?,
    onCta: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(errorBannerBg)
            .border(
                1.dp,
                PelvenorColors.danger.copy(alpha = 0.35f),
                RoundedCornerShape(10.dp),
            )
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = PelvenorColors.danger,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = reason,
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
        // Both ctaLabel and onCta must be non-null for the button to appear. LaunchFailed passes
        // null for both, so its banner shows only the title and the reason.
        if (ctaLabel != null && onCta != null) {
            OutlinedButton(
                onClick = onCta,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = PelvenorColors.text,
                ),
            ) {
                Text(text = ctaLabel, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Used when a newer version exists but no installer matches this machine. It names the operating
 * system in the message and links to the release page when a URL is present.
 */
@Composable
private fun NoInstallerBanner(
    state: UpdaterState.NoInstallerForOs,
    onOpenReleasePage: (String) -> Unit,
) {
    // Read straight from the JVM system property on each recomposition. orEmpty keeps a missing
    // property from becoming a null in the string template below.
    val osName = System.getProperty("os.name").orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(updateBannerBg)
            .border(1.dp, updateBannerBorder, RoundedCornerShape(10.dp))
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update available — no installer for your OS yet",
            color = PelvenorColors.action,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Version ${state.latestVersion} is out, but a $osName build " +
                "isn't published yet.",
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
        // releaseNotesUrl is nullable. When it is null the button is left out and the banner only
        // informs.
        state.releaseNotesUrl?.let { url ->
            OutlinedButton(
                onClick = { onOpenReleasePage(url) },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = PelvenorColors.text,
                ),
            ) {
                Text(text = "View release page", fontSize = 12.sp)
            }
        }
    }
}

/**
 * Styled the same as ErrorBanner, but its retry button is always shown because onRetry is not
 * nullable.
 */
@Composable
private fun CheckFailedBanner(
    state: UpdaterState.CheckFailed,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(errorBannerBg)
            .border(
                1.dp,
                PelvenorColors.danger.copy(alpha = 0.35f),
                RoundedCornerShape(10.dp),
            )
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Update check failed",
            color = PelvenorColors.danger,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = state.reason,
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
        // UpdateBanner wires this to onCheckForUpdate, whose default is an empty lambda. If the
        // caller omits it, the button still renders but does nothing when clicked.
        OutlinedButton(
            onClick = onRetry,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = PelvenorColors.text,
            ),
        ) {
            Text(text = "Try again", fontSize = 12.sp)
        }
    }
}
