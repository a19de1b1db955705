package io.pelvenor.host.desktop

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing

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
                val scrollState = rememberScrollState()
                // Scrollable content takes the remaining height; the action rows stay pinned below it.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = PelvenorSpacing.sm)
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.spacedBy(PelvenorSpacing.md),
                    ) {
                        HeroBlock(state.state.serverRunning)
                        StatRow(state.state)
                        DetailRows(state.state)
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
                ActionRow(
                    state.state.serverRunning,
                    state.restarting,
                    hostActions.onDrain,
                    hostActions.onRestart,
                    state.state.replayQueueDepth > 0L,
                )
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
