package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

// Shown when the draft already has a linked attempt, so the same attempt is checked again instead of creating a duplicate.
@Composable
fun StandaloneRecoveredCircuitPending(
    busy: Boolean,
    onBack: () -> Unit,
    onResume: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
    ) {
        PageHeader(
            "Circuito pendiente",
            "Este borrador ya tiene un intento vinculado. Comprueba el mismo intento para evitar duplicados.",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack, enabled = !busy) { Text("Volver") }
            // Both buttons are disabled while busy, so a check already in progress cannot be
            // started twice or abandoned halfway.
            Button(onClick = onResume, enabled = !busy) { Text("Comprobar intento") }
        }
    }
}

// Options are (key, label) pairs; the label is what gets displayed.
private fun operationScopeOptionLabel(option: Pair<String, String>): String = option.second

private fun selectOperationScope(operationScope: MutableState<String>, option: Pair<String, String>) {
    // The key is stored, not the displayed label, so changing label text never changes the saved
    // value.
    operationScope.value = option.first
}

private fun changeName(name: MutableState<String>, error: MutableState<String>, value: String) {
    // Any edit clears the previous error, so a message from an earlier validation does not stay on
    // screen for corrected input.
    name.value = value
    error.value = ""
}

private fun changeStart(start: MutableState<String>, error: MutableState<String>, value: String) {
    // Clears the error for the same reason as a name edit.
    start.value = value
    error.value = ""
}

private fun changeEnd(end: MutableState<String>, error: MutableState<String>, value: String) {
    // Clears the error for the same reason as a name edit.
    end.value = value
    error.value = ""
}

private fun changeRowRouteName(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    // The row is never changed in place; a copy with one field replaced goes to updateRecoveredRow
    // along with the error state.
    updateRecoveredRow(rows, error, index, row.copy(routeName = value))
}

private fun changeRowMorningStartTime(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    updateRecoveredRow(rows, error, index, row.copy(morningStartTime = value))
}

private fun changeRowAfternoonStartTime(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    updateRecoveredRow(rows, error, index, row.copy(afternoonStartTime = value))
}

private fun changeRowMorningArrivalTime(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    updateRecoveredRow(rows, error, index, row.copy(morningArrivalTime = value))
}

private fun changeRowAfternoonDepartureTime(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    updateRecoveredRow(rows, error, index, row.copy(afternoonDepartureTime = value))
}

private fun changeRowNotice(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
    updateRecoveredRow(rows, error, index, row.copy(notice = value))
}

// Options are (key, label) pairs; the label is what gets displayed.
private fun serviceDaysOptionLabel(option: Pair<String, String>): String = option.second

private fun selectRowServiceDays(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    option: Pair<String, String>,
) {
    // As with the operation scope, only the key is stored on the row, never the label.
    updateRecoveredRow(rows, error, index, row.copy(serviceDays = option.first))
}
