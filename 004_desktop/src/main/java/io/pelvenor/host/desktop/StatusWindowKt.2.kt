package io.pelvenor.host.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp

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
        Checkbox(
          checked = autoStartEnabled,
          onCheckedChange = onLaunchAtLoginChange,
          colors = CheckboxDefaults.colors(
            checkedColor = io.pelvenor.host.desktop.theme.PelvenorColors.action,
            checkmarkColor = io.pelvenor.host.desktop.theme.PelvenorColors.actionText
          )
        )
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
      if (onOpenDeskApp != null) {
        OutlinedButton(
          onClick = onOpenDeskApp,
          modifier = androidx.compose.ui.Modifier.weight(1f),
          colors = ButtonDefaults.outlinedButtonColors(
            contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.text
          ),
        ) {
        }
      }
      OutlinedButton(
        onClick = onQuit,
        modifier = androidx.compose.ui.Modifier.weight(1f),
        colors = ButtonDefaults.outlinedButtonColors(
          contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.danger
        ),
      ) {
      }
    }
    if (onPair != null) {
      OutlinedButton(
        onClick = onPair,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(
          contentColor = io.pelvenor.host.desktop.theme.PelvenorColors.action
        ),
      ) {
      }
    }
  }
}
