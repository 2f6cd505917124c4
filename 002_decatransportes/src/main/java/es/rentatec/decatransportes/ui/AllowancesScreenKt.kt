package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws the detail content of a single allowance entry: its summary lines, an optional note,
// the decision choices as filter chips, and an optional reason field.
//
// Used here, declared elsewhere in the screen file:
//   private fun allowanceStatus(status: String): String
//   private fun allowanceMoney(cents: Long): String
//   @Composable private fun reasonLabel(requiresCorrection: Boolean)
@Composable
private fun AllowanceDetail(
    entry: AllowanceEntry,
    reason: MutableState<String>,
    selectedId: MutableState<String>,
    choices: List<Pair<String, String>>,
    requiresReason: Boolean,
    editing: Boolean
) {
    // The height is capped at 450 dp, so longer content scrolls inside the detail.
    Column(
        modifier = Modifier
            .heightIn(max = 450.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("${entry.driver} · ${entry.date}")
        // A blank reference falls back to the service id, e.g. "#42".
        Text("Servicio: ${entry.serviceReference.ifBlank { "#${entry.serviceId}" }}")
        Text(
            "${entry.concept} · ${allowanceMoney(entry.total)}",
            fontWeight = FontWeight.SemiBold
        )
        Text("Estado actual: ${allowanceStatus(entry.status)}")
        // Skips a blank note and also the literal text "null", so a missing value turned into that
        // string is not shown as a note.
        if (entry.note.isNotBlank() && entry.note != "null") {
            Text("Nota: ${entry.note}")
        }
        if (editing) {
            Text(
                "El conductor verá el estado actualizado. El cambio y su motivo quedarán en el historial.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(if (editing) "Nuevo estado" else "Decisión")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip shows as selected only when its id equals selectedId; if no id matches, none
            // is highlighted.
            choices.forEach { (id, label) ->
                FilterChip(
                    selected = selectedId.value == id,
                    onClick = { selectChoice(id, selectedId) },
                    label = { chipLabel(label) }
                )
            }
        }
        if (requiresReason) {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { updateReason(reason, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { reasonLabel(editing) },
                minLines = 2
            )
        }
    }
}

/**
 * Clicking a chip that is already selected keeps it selected; there is no toggle back to nothing.
 */
private fun selectChoice(identifier: String, selectedId: MutableState<String>) {
    selectedId.value = identifier
}

@Composable
private fun chipLabel(label: String) {
    Text(label)
}

/**
 * Every edit is stored as typed, with no trimming or length limit.
 */
private fun updateReason(reason: MutableState<String>, value: String) {
    reason.value = value
}
