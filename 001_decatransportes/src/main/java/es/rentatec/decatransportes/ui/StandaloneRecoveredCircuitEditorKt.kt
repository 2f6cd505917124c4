/*
 * Helpers and a Compose card for editing recovered standalone journeys. The per-field change
 * functions each copy a StandaloneRevisionJourney with one field replaced and send the copy, with
 * its index, the shared row list and the error state, to updateRecoveredRow, so every field edit
 * takes the same path. The two authorisation helpers turn a label into AUTO or STANDARD by a
 * case-insensitive search for "especial". The EditableRecoveredRow composable draws one editable
 * journey block: it writes edits straight into the EditableRecoveredJourney's fields, lets the
 * user pick pickup and drop points in order, calls syncOrigin or syncDestination after each pick
 * or undo, and hands deletion to the caller through onRemoveRow.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

/**
 * Each changeRow function here follows one pattern: build a new journey with copy, changing one
 * named field and keeping the rest, then pass it to updateRecoveredRow with the same index, list
 * and error state.
 */
private fun changeRowRouteName(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    value: String,
) {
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

/**
 * Stores the option's key (first element), while serviceDaysOptionLabel shows the second, so a
 * choice of ("k", "Label") saves "k" in serviceDays.
 */
private fun selectRowServiceDays(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    error: MutableState<String>,
    option: Pair<String, String>,
) {
    updateRecoveredRow(rows, error, index, row.copy(serviceDays = option.first))
}

/**
 * The match ignores case and may fall anywhere in the label: "Vehículo ESPECIAL" gives AUTO, while
 * "Turismo" gives STANDARD.
 */
internal fun authorisationVehicleTypeMode(label: String): VehicleTypeMode = if (label.contains("especial", true)) VehicleTypeMode.AUTO else VehicleTypeMode.STANDARD

/**
 * Same rule as authorisationVehicleTypeMode, applied to the bodywork mode.
 */
internal fun authorisationBodyworkMode(label: String): BodyworkMode = if (label.contains("especial", true)) BodyworkMode.AUTO else BodyworkMode.STANDARD

@Composable
private fun EditableRecoveredRow(row: EditableRecoveredJourney, onRemoveRow: () -> Unit) {
    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header with the block's date and a delete button; the removal itself is left to the
        // caller's onRemoveRow.
        Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(row.date, style = MaterialTheme.typography.labelMedium); Text("Días reales y lugares son obligatorios.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }; TextButton(onClick = onRemoveRow) { Icon(Icons.Default.Delete, null); Text("Eliminar") } }
        // Typing an origin by hand also sets selectedPickup to -1, alongside the new text.
        OutlinedTextField(row.origin, { row.origin = it; row.selectedPickup = -1 }, label = { Text("Origen real*") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // The ordered picker appears only when there are two or more pickup points; a single point
        // is shown as plain text via single(), and an empty list shows nothing.
        if (row.pickupDays.size > 1) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Selecciona los puntos en orden*", style = MaterialTheme.typography.bodySmall)
            // Unpicked points are buttons numbered with the next free position, picked ones are
            // text with their position: with points [A, B, C] and B picked, A shows "2. A", B
            // shows "1. B", C shows "2. C". Membership and indexOf compare by equality, so equal
            // strings in the list count as picked together.
            row.pickupDays.forEachIndexed { index, pickup ->
                if (pickup !in row.selectedPickupDays) OutlinedButton(onClick = { row.selectedPickupDays.add(pickup); row.syncOrigin() }, modifier = Modifier.fillMaxWidth()) { Text("${row.selectedPickupDays.size + 1}. $pickup") }
                else Text("${row.selectedPickupDays.indexOf(pickup) + 1}. $pickup", style = MaterialTheme.typography.labelMedium)
                // An undo button is drawn under every point except the last while nothing is
                // picked, and under all of them once something is; it drops the most recent pick,
                // if any, and re-syncs the origin.
                if (index < row.pickupDays.lastIndex || row.selectedPickupDays.isNotEmpty()) TextButton(onClick = { if (row.selectedPickupDays.isNotEmpty()) row.selectedPickupDays.removeAt(row.selectedPickupDays.lastIndex); row.syncOrigin() }) { Text("Deshacer") }
            }
        } else if (row.pickupDays.isNotEmpty()) Text(row.pickupDays.single(), style = MaterialTheme.typography.bodyMedium)
        // Mirrors the origin field: typing a destination sets selectedDrop to -1.
        OutlinedTextField(row.destination, { row.destination = it; row.selectedDrop = -1 }, label = { Text("Destino real*") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (row.dropDays.size > 1) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Selecciona el trayecto completo*", style = MaterialTheme.typography.bodySmall)
            // Same numbering and pick rules as the pickup list, using dropDays and
            // selectedDropDays and calling syncDestination after each change.
            row.dropDays.forEachIndexed { index, drop ->
                if (drop !in row.selectedDropDays) OutlinedButton(onClick = { row.selectedDropDays.add(drop); row.syncDestination() }, modifier = Modifier.fillMaxWidth()) { Text("${row.selectedDropDays.size + 1}. $drop") }
                else Text("${row.selectedDropDays.indexOf(drop) + 1}. $drop", style = MaterialTheme.typography.labelMedium)
                if (index < row.dropDays.lastIndex || row.selectedDropDays.isNotEmpty()) TextButton(onClick = { if (row.selectedDropDays.isNotEmpty()) row.selectedDropDays.removeAt(row.selectedDropDays.lastIndex); row.syncDestination() }) { Text("Deshacer") }
            }
        } else if (row.dropDays.isNotEmpty()) Text(row.dropDays.single(), style = MaterialTheme.typography.bodyMedium)
        // Each group reports the chosen mode through the lambda, which writes it back into the
        // matching row field.
        StandaloneRecoveredModeGroup("Origen-destino autorizado", STANDALONE_AUTHORISATION_SENTINEL, row.originDestinationMode) { row.originDestinationMode = it }
        StandaloneRecoveredModeGroup("Tipo de vehículo", STANDALONE_AUTHORISATION_SENTINEL, row.vehicleTypeMode) { row.vehicleTypeMode = it }
        StandaloneRecoveredModeGroup("Carrocería", STANDALONE_AUTHORISATION_SENTINEL, row.bodyworkMode) { row.bodyworkMode = it }
        VehicleCapacityStepper(row.plazas, { row.plazas = it }, Modifier.fillMaxWidth())
        Text("Se aplicará a todos los ${row.sourceDates.size} servicios del bloque.", style = MaterialTheme.typography.labelMedium)
        // Lists the same dates joined with " · ".
        Text(row.sourceDates.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}
