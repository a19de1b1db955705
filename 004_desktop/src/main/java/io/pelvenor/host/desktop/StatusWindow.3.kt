package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing

@Composable
private fun DetailRows(state: HostState) {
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
        DetailRow(
            label = "Database",
            value = state.dbPath,
            mono = true,
        )
    }
}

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
            val dotDesc = statusDotDescription ?: label
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(statusDot)
                    .semantics { contentDescription = dotDesc },
            )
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
