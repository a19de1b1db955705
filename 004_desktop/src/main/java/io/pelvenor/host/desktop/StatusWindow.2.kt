package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable
private fun StatRow(state: HostState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        StatCard(
            label = "Connected devices",
            value = state.connectedDeviceCount.toString(),
            footnote = deviceBreakdownFootnote(state.connectedByRole),
            modifier = Modifier.weight(1f),
        )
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
    val knownOrder = listOf("display", "kiosk", "desk")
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

private fun offlineLogDetail(replayQueueDepth: Long) =
    if (replayQueueDepth == 0L) StatusDetail("Empty", PelvenorColors.action, "all sent")
    else StatusDetail("$replayQueueDepth pending", PelvenorColors.warning, "pending")

private fun replicationDetail(replicationError: String?, startupSyncError: String?) =
    (replicationError ?: startupSyncError).let { msg ->
        if (msg == null) StatusDetail("OK", PelvenorColors.action, "healthy")
        else StatusDetail(msg, PelvenorColors.danger, "error")
    }
