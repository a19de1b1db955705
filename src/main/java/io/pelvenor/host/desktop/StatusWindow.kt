package io.pelvenor.host.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import io.pelvenor.host.desktop.theme.PelvenorTheme
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.SparkleUiState
import io.pelvenor.host.desktop.updater.UpdaterState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Host status window: a fixed-width, non-resizable [Window] showing the host status, the update
 * banners and, for the no-tray host, the footer controls. Renders nothing while not [visible].
 */
@Composable
fun StatusWindow(
    visible: Boolean,
    state: StatusWindowState,
    hostActions: HostActions,
    updaterActions: UpdaterActions = UpdaterActions(),
    sparkleActions: SparkleBannerActions,
    // Footer controls of the no-tray host; the defaults leave them off.
    noTrayFooter: NoTrayFooter = NoTrayFooter(),
) {
    // Returning before anything is composed means that hiding the window also drops the remembered
    // window state and cancels both effects below. Polling stops while the window is hidden, and
    // the next show recomputes the position and height from scratch.
    if (!visible) return

    // The updater banner is suppressed on macOS while Sparkle is loaded (Sparkle owns the update
    // UX there) and while the updater is Idle, Checking or UpToDate.
    // The Sparkle banner shows on macOS with Sparkle loaded whenever its state isn't Idle.
    val showUpdateBanner =
        ((!isMacOs() || !SparkleBridge.loaded) &&
            state.state.updaterState !is UpdaterState.Idle &&
            state.state.updaterState !is UpdaterState.Checking) &&
            state.state.updaterState !is UpdaterState.UpToDate
    // Each banner is gated on the opposite platform condition, so at most one shows at a time. For
    // example, on macOS with Sparkle loaded and the Sparkle state not Idle, only the Sparkle
    // banner shows, whatever the updater state is.
    val showSparkleBanner = (isMacOs() && SparkleBridge.loaded) &&
        state.sparkleUiState !is SparkleUiState.Idle
    // Taller window while a banner shows, plus room for the no-tray footer rows.
    val withBanner = if (!showUpdateBanner && !showSparkleBanner) 560.dp else 680.dp
    // Worked example: a banner is showing, Quit and Pair are set, and launch at login is
    // installable, giving 680 + 48 + 48 + 40 = 816 dp. With no banner and no Quit callback, the
    // height stays at 560 dp.
    val windowHeight = withBanner + noTrayExtraHeight(
        hasQuit = noTrayFooter.onQuit != null,
        hasPair = noTrayFooter.onPair != null,
        launchAtLoginInstallable = noTrayFooter.launchAtLoginInstallable,
    )
    // Centered window, 420 dp wide.
    val windowState = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.Center),
        width = 420.dp,
        height = windowHeight,
    )
    // The initial size is only taken on first composition; push the live height into the state
    // so the window resizes whenever `windowHeight` changes.
    androidx.compose.runtime.LaunchedEffect(windowHeight) {
        // The width is repeated here because DpSize needs both axes, and it must match the 420 dp
        // passed above or the window would change width on the first height change.
        windowState.size = DpSize(420.dp, windowHeight)
    }
    // Poll the host every 2 s while the window is composed.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The first tick fires immediately on composition. `delay` is cancellable, so the loop
        // ends between ticks once the effect's coroutine is cancelled when the window leaves
        // composition.
        while (true) {
            hostActions.onPollTick()
            kotlinx.coroutines.delay(2000L)
        }
    }
    // no-tray: the X minimizes the window (only the footer Quit exits).
    val canExitOnClose = noTrayFooter.onQuit != null
    // The lambda is wrapped in parentheses so both branches have the type () -> Unit. When there
    // is no Quit callback, closing the window is handed to the host's onClose.
    val onWindowClose = if (canExitOnClose) ({ windowState.isMinimized = true }) else hostActions.onClose
    // `remember` loads the icon once per composition of the window rather than on every
    // recomposition.
    val windowIcon = remember { loadWindowIcon() }
    Window(
        onCloseRequest = onWindowClose,
        state = windowState,
        title = "Pelvenor Host",
        icon = windowIcon,
        resizable = false,
    ) {
        // The banner flags are computed once above and passed in, so the body never repeats the
        // platform and Sparkle checks.
        StatusWindowBody(state, hostActions, noTrayFooter, showUpdateBanner, updaterActions, showSparkleBanner, sparkleActions)
    }
}

/**
 * The extra height covers the rows that NoTrayActionRow draws. That row is composed only when
 * onQuit is non-null, so without Quit the Pair and checkbox flags add nothing. Example: Quit plus
 * an installable launch-at-login gives 48 + 40 = 88 dp.
 */
private fun noTrayExtraHeight(
    hasQuit: Boolean,
    hasPair: Boolean,
    launchAtLoginInstallable: Boolean,
): Dp {
    if (!hasQuit) return 0.dp
    var extra = 48.dp
    if (hasPair) extra += 48.dp
    if (launchAtLoginInstallable) extra += 40.dp
    return extra
}

/**
 * The layout is an outer column split into a scrollable area weighted to fill the remaining
 * height, followed by the fixed action rows. Content taller than the window scrolls, while the
 * Drain, Restart and footer buttons stay visible at the bottom.
 */
@Composable
internal fun StatusWindowBody(
    state: StatusWindowState,
    hostActions: HostActions,
    noTrayFooter: NoTrayFooter,
    showUpdateBanner: Boolean,
    updaterActions: UpdaterActions,
    showSparkleBanner: Boolean,
    sparkleActions: SparkleBannerActions,
) {
    MaterialTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PelvenorColors.bg)
                .padding(PelvenorSpacing.lg),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
            ) {
                // The scroll state is created outside the inner Box so the scrolling Column and
                // the VerticalScrollbar share one instance and stay in sync.
                val scrollState = rememberScrollState()
                // Scrollable content takes the remaining height; the action rows stay pinned below it.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The end padding leaves a gutter, so the scrollbar, which overlays the Box's
                    // end edge, does not cover the content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = PelvenorSpacing.sm)
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
                    ) {
                        // The hero block, the two stat cards and the detail rows always render.
                        // The banners and the error line that follow appear only when their
                        // conditions hold.
                        HeroBlock(state.state.serverRunning)
                        StatRow(state.state)
                        DetailRows(state.state)
                        // UpdateBanner gets the full updater state along with every callback, and
                        // any choice of which button to show is made inside it.
                        if (showUpdateBanner) {
                            UpdateBanner(
                                state.state.updaterState,
                                updaterActions.onDownloadUpdate,
                                updaterActions.onSkipUpdate,
                                updaterActions.onOpenReleasePage,
                                updaterActions.onCheckForUpdate,
                                updaterActions.onRetryDownload,
                            )
                        }
                        if (showSparkleBanner) {
                            SparkleBanner(state.sparkleUiState, sparkleActions)
                        }
                        // Any non-null lastServerError adds a red line below the banners. The
                        // message is interpolated exactly as stored.
                        if (state.lastServerError != null) {
                            Text(
                                "Couldn't (re)start server: ${state.lastServerError}",
                                color = PelvenorColors.danger,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
                // Drain is offered only when the host is paired and has queued items. For example,
                // paired with depth 0 gives disabled, and unpaired with depth 5 also gives
                // disabled. ActionRow disables the button further while a restart is running.
                ActionRow(
                    state.state.serverRunning,
                    state.restarting,
                    hostActions.onDrain,
                    hostActions.onRestart,
                    state.state.paired && state.state.replayQueueDepth > 0L,
                )
                // Copying the property into a local lets the compiler treat it as non-null inside
                // the `if` below.
                val onQuit = noTrayFooter.onQuit
                if (onQuit != null) {
                    NoTrayActionRow(
                        onQuit,
                        noTrayFooter.onPair,
                        noTrayFooter.onOpenDeskApp,
                        noTrayFooter.launchAtLoginInstallable,
                        noTrayFooter.autoStartEnabled,
                        noTrayFooter.onLaunchAtLoginChange,
                    )
                }
            }
        }
    }
}

/** Hero background colors for the running and stopped states. */
private val heroRunningBg: Color = Color(0xFF0B2A1F)
/**
 * Both colors are used only as the hero background. The border and icon tint come from the accent
 * color instead.
 */
private val heroStoppedBg: Color = Color(0xFF2A0E12)

@Composable
private fun HeroBlock(running: Boolean) {
    // Every visual choice in the hero block switches on the single running flag, so the colors,
    // glyph and texts always agree.
    val bg = if (running) heroRunningBg else heroStoppedBg
    val accent = if (running) PelvenorColors.action else PelvenorColors.danger
    val check = if (running) "✓" else "✕"
    val title = if (running) "Server is running" else "Server is stopped"
    val sub = if (running) "Devices on this network can connect"
        else "Reachable devices have lost connection"
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .padding(PelvenorSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape)
                .background(accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is removed from the semantics tree, and the title text beside it is what
            // announces the state.
            Text(
                text = check,
                color = accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                // hides the glyph from accessibility services
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        Column {
            Text(title, color = PelvenorColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = PelvenorColors.textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * The label is drawn small and muted above the content, with a fixed 4 dp gap. The content slot is
 * composed as-is, with no added modifiers.
 */
@Composable
private fun LabeledRow(
    label: String,
    content: @Composable () -> Unit,
) {
    Column {
        Text(
            text = label,
            color = PelvenorColors.textMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        Spacer(Modifier.height(4.dp))
        content()
    }
}

@Composable
private fun StatRow(state: HostState) {
    // Both cards carry weight 1f, so they split the row width equally whatever the length of their
    // values.
    Row(
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The value is the connectedDeviceCount field, while the footnote is built from the role
        // map. Roles outside display, kiosk and desk are never read, so the footnote's counts can
        // add up to less than the value.
        StatCard(
            label = "Connected devices",
            value = state.connectedDeviceCount.toString(),
            footnote = deviceBreakdownFootnote(state.connectedByRole),
            modifier = Modifier.weight(1f),
        )
        // A null ticket count shows a dash, and the footnote then tells apart a running server
        // that has no count yet from a stopped server.
        StatCard(
            label = "Tickets today",
            value = state.ticketsToday?.toString() ?: "—",
            footnote = if (state.ticketsToday != null) "since local midnight"
                       else if (state.serverRunning) "starting up" else "server stopped",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * "1 display · 1 kiosk · 2 desks" — folds the role-grouped map into a
 * short human-readable footnote. Roles render in a fixed order
 * (display, kiosk, desk); empty buckets are dropped.
 */
private fun deviceBreakdownFootnote(byRole: Map<String, Int>): String {
    // Only these three keys are looked up, in this order, which fixes the footnote order no matter
    // how the map is ordered.
    val knownOrder = listOf("display", "kiosk", "desk")
    // Missing keys count as zero. Example: {"desk": 2, "display": 1} gives "1 display · 2 desks".
    // An empty map or one with all zeros gives "no devices connected".
    val parts = knownOrder.mapNotNull { role ->
        val n = byRole[role] ?: 0
        if (n == 0) null else {
            val label = when (role) {
                "display" -> if (n == 1) "display" else "displays"
                "kiosk" -> if (n == 1) "kiosk" else "kiosks"
                "desk" -> if (n == 1) "desk" else "desks"
                else -> role
            }
            "$n $label"
        }
    }
    return if (parts.isEmpty()) "no devices connected" else parts.joinToString(" · ")
}

@Composable
private fun StatCard(label: String, value: String, footnote: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(PelvenorColors.surface)
            .border(1.dp, PelvenorColors.border, RoundedCornerShape(10.dp))
            .padding(PelvenorSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = label, color = PelvenorColors.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(text = value, color = PelvenorColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(text = footnote, color = PelvenorColors.textSubtle, fontSize = 11.sp)
    }
}

/**
 * Zero yields "Empty" with the action-colored dot. Any other depth shows the count with a warning
 * dot, for example 3 gives "3 pending". The third argument becomes the dot's spoken description in
 * DetailRow.
 */
private fun offlineLogDetail(replayQueueDepth: Long) =
    if (replayQueueDepth == 0L) StatusDetail("Empty", PelvenorColors.action, "all sent")
    else StatusDetail("$replayQueueDepth pending", PelvenorColors.warning, "pending")

/**
 * replicationError takes precedence, and startupSyncError is shown only when replicationError is
 * null. When both are null the row reads "OK" with the action color. An error message is shown
 * verbatim as the value, with a danger dot.
 */
private fun replicationDetail(replicationError: String?, startupSyncError: String?) =
    (replicationError ?: startupSyncError).let { msg ->
        if (msg == null) StatusDetail("OK", PelvenorColors.action, "healthy")
        else StatusDetail(msg, PelvenorColors.danger, "error")
    }

@Composable
private fun DetailRows(state: HostState) {
    // Both details are derived once per composition and then split into the value, dot color and
    // description for their rows.
    val offlineLog = offlineLogDetail(state.replayQueueDepth)
    val replication = replicationDetail(state.replicationError, state.startupSyncError)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PelvenorColors.surface)
            .border(1.dp, PelvenorColors.border, RoundedCornerShape(10.dp)),
    ) {
        // Strip "http://" from the LAN address for display.
        DetailRow(
            label = "API endpoint",
            value = state.lanApiEndpoint.removePrefix("http://"),
            mono = true,
        )
        Divider()
        // The paired flag drives both this text and the Drain button's enablement, so the two
        // always agree.
        DetailRow(
            label = "Cloud",
            value = if (state.paired) "Paired · drain enabled" else "Not paired · drain disabled",
        )
        Divider()
        DetailRow(
            label = "Offline log",
            value = offlineLog.value,
            statusDot = offlineLog.statusDot,
            statusDotDescription = offlineLog.statusDotDescription,
        )
        Divider()
        DetailRow(
            label = "Replication",
            value = replication.value,
            statusDot = replication.statusDot,
            statusDotDescription = replication.statusDotDescription,
        )
        Divider()
        // The database path is shown in full in a monospace font.
        DetailRow(
            label = "Database",
            value = state.dbPath,
            mono = true,
        )
    }
}

/**
 * The label carries weight 1f, and Row measures unweighted children first. The value therefore
 * gets its width before the label, and long values such as paths shrink the label rather than
 * being cut themselves.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
    mono: Boolean = false,
    statusDot: Color? = null,
    statusDotDescription: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PelvenorSpacing.md, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = PelvenorColors.textMuted,
            fontSize = 12.sp,
        )
        if (statusDot != null) {
            // Falling back to the label ensures the dot always has a content description for
            // screen readers.
            val dotDesc = statusDotDescription ?: label
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(statusDot)
                    .semantics { contentDescription = dotDesc },
            )
            // The spacer is added only together with a dot, so rows without one have no gap before
            // the value.
            Spacer(modifier = Modifier.size(PelvenorSpacing.xs))
        }
        Text(
            text = value,
            color = PelvenorColors.text,
            fontSize = 12.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    }
}

/**
 * The divider is a 1 dp full-width line in the border color that separates the rows inside the
 * detail card.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(PelvenorColors.border),
    )
}

@Composable
private fun ActionRow(
    running: Boolean,
    restarting: Boolean,
    onDrain: () -> Unit,
    onRestart: () -> Unit,
    drainEnabled: Boolean,
) {
    // The restarting check comes first, so the label reads "Restarting…" whether or not the server
    // was running.
    val restartLabel = when {
        restarting -> "Restarting…"
        running -> "Restart server"
        else -> "Start server"
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
    ) {
        // Drain is also disabled while a restart is running, even when its own condition holds.
        OutlinedButton(
            onClick = onDrain,
            enabled = drainEnabled && !restarting,
            modifier = Modifier.weight(1f),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = PelvenorColors.text,
                ),
        ) {
            Text("Drain host")
        }
        // The same callback serves both start and restart. Only the label tells them apart, and
        // the button is disabled solely while restarting.
        OutlinedButton(
            onClick = onRestart,
            enabled = !restarting,
            modifier = Modifier.weight(1f),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = PelvenorColors.text,
                ),
        ) {
            Text(restartLabel)
        }
    }
}

/**
 * This row is composed only when a Quit callback exists. Its three parts appear top to bottom: the
 * checkbox row if installable, the Open desk and Quit row, and a full-width Pair button if onPair
 * is set.
 */
@Composable
private fun NoTrayActionRow(
  onQuit: () -> Unit,
  onPair: (() -> Unit)?,
  onOpenDeskApp: (() -> Unit)?,
  launchAtLoginInstallable: Boolean,
  autoStartEnabled: Boolean,
  onLaunchAtLoginChange: (Boolean) -> Unit,
) {
  Column(
    modifier = androidx.compose.ui.Modifier,
    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(io.pelvenor.host.desktop.theme.PelvenorSpacing.sm),
    horizontalAlignment = androidx.compose.ui.Alignment.Start,
  ) {
    // When launch at login can't be installed, the checkbox is omitted and autoStartEnabled is
    // ignored.
    if (launchAtLoginInstallable) {
      // Merges the checkbox and its label into one semantics node.
      val mainSemantics = remember {
        { _: SemanticsPropertyReceiver ->
        }
      }
      Row(
        modifier = androidx.compose.ui.Modifier.semantics(mergeDescendants = true, properties = mainSemantics),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(io.pelvenor.host.desktop.theme.PelvenorSpacing.xs),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
      ) {
        // The checkbox is controlled: it shows autoStartEnabled and reports the new value to
        // onLaunchAtLoginChange. It stays in the same state until the caller passes an updated
        // flag.
        Checkbox(
          checked = autoStartEnabled,
          onCheckedChange = onLaunchAtLoginChange,
          colors = CheckboxDefaults.colors(
            checkedColor = io.pelvenor.host.desktop.theme.PelvenorColors.action,
            checkmarkColor = io.pelvenor.host.desktop.theme.PelvenorColors.actionText
          )
        )
        // The label has no click handler, so only the checkbox itself toggles the setting.
        Text(
          text = "Launch at login",
          color = io.pelvenor.host.desktop.theme.PelvenorColors.text,
          fontSize = 13.sp
        )
      }
    }
    Row(
      modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
      horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(io.pelvenor.host.desktop.theme.PelvenorSpacing.sm),
      verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
      // Without an Open desk callback, Quit is the only weighted child and takes the full row
      // width.
      if (onOpenDeskApp != null) {
        OutlinedButton(
          onClick = onOpenDeskApp,
          modifier = androidx.compose.ui.Modifier.weight(1f),
          colors = ButtonDefaults.outlinedButtonColors(
            contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.text
          ),
        ) {
          Text("Open desk")
        }
      }
      // Quit uses the danger color to set it apart from the neutral Open desk button.
      OutlinedButton(
        onClick = onQuit,
        modifier = androidx.compose.ui.Modifier.weight(1f),
        colors = ButtonDefaults.outlinedButtonColors(
          contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.danger
        ),
      ) {
        Text("Quit")
      }
    }
    // The Pair button appears only with a callback, which matches the extra 48 dp that
    // noTrayExtraHeight adds when hasPair is true.
    if (onPair != null) {
      OutlinedButton(
        onClick = onPair,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(
          contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.action
        ),
      ) {
        Text("Pair with cloud")
      }
    }
  }
}
