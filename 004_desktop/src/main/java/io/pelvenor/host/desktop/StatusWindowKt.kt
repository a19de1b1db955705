package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing

/** Hero background colors for the running and stopped states. */
private val heroRunningBg: Color = Color(0xFF0B2A1F)
private val heroStoppedBg: Color = Color(0xFF2A0E12)

@Composable
private fun HeroBlock(running: Boolean) {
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
