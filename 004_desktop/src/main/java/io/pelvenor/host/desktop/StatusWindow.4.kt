package io.pelvenor.host.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.pelvenor.host.desktop.theme.PelvenorColors
import io.pelvenor.host.desktop.theme.PelvenorSpacing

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
    val restartLabel = when {
        restarting -> "Restarting…"
        running -> "Restart server"
        else -> "Start server"
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PelvenorSpacing.sm),
    ) {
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
