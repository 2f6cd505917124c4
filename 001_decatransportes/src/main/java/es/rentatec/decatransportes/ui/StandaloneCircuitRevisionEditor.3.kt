package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import java.time.LocalDate

// This part of the file holds the body of the scrollable editor page for a standalone
// circuit revision: the header, the document line, the name and date fields, the
// per-journey rows with their pickers, and the reason field.
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun ColumnScope.StandaloneRevisionEditorContent(
    snapshot: StandaloneRevisionSnapshot,
    locked: Boolean,
    driverMode: Boolean,
    name: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    reason: MutableState<String>,
    rows: SnapshotStateList<EditableRevisionRow>,
    vehicles: List<SavedVehicle>,
    drivers: List<DriverAccess>,
    types: List<Pair<String, String>>,
    error: MutableState<String?>,
    actorMembershipId: Long
) {
    PageHeader("Rectificar circuito DeCa", "La hoja anterior se conserva y se genera una nueva versión con PDF y QR.")
    Text("Documento #${snapshot.documentId} · versión ${snapshot.documentVersion}")
    Spacer(Modifier.height(12.dp)); OutlinedTextField(nameText(name), { onNameChange(name, error, it) }, Modifier.fillMaxWidth(), enabled = !locked && !driverMode, label = { Text("Nombre del circuito *") })
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        QuoteDateField("Fecha de inicio *", startText(startDate), { onStartChange(startDate, error, it) }, !locked && !driverMode, Modifier.weight(1f)); QuoteDateField("Fecha de fin *", endText(endDate), { onEndChange(endDate, error, it) }, !locked && !driverMode, Modifier.weight(1f))
    }
    rows.forEachIndexed { index, stableRow ->
        key(stableRow.key) {
        val row = stableRow.value
        // An id of 0 or less never counts as assigned, so rows with no driver set cannot match an
        // unset actor. Being the primary or the secondary driver both count.
        val assignedRow = actorMembershipId > 0 && (row.driverMembershipId == actorMembershipId || row.secondaryDriverMembershipId == actorMembershipId)
        // The global lock always wins. In driver mode, only rows assigned to the actor stay
        // editable.
        val rowLocked = locked || (driverMode && !assignedRow)
        Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(12.dp))
        Text("Recorrido ${index + 1}", style = MaterialTheme.typography.titleMedium)
        QuoteDateField("Fecha *", row.date, { onRowDateChange(index, row, rows, error, it) }, !rowLocked, Modifier.fillMaxWidth())
        OutlinedTextField(row.contractorName, { onRowContractorNameChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Empresa transportista *") })
        OutlinedTextField(row.contractorTaxId, { onRowContractorTaxIdChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("CIF transportista *") })
        OutlinedTextField(row.origin, { onRowOriginChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Origen *") })
        OutlinedTextField(row.destination, { onRowDestinationChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Destino *") })
        OutlinedTextField(row.stops, { onRowStopsChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Paradas") })
        SimplePicker("Naturaleza del servicio *", types, types.firstOrNull { it.first == row.serviceType }, { onServiceTypeChange(it) }, { onRowServiceTypeChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked)
        OutlinedTextField(row.detail, { onRowDetailChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Descripción") })
        if (vehicles.isNotEmpty()) SimplePicker("Matrícula guardada", vehicles, vehicles.firstOrNull { it.plate == row.vehiclePlate }, { onSavedVehicleSelected(it) }, { onRowVehicleChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked)
        OutlinedTextField(row.vehiclePlate, { onRowVehiclePlateChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked, label = { Text("Matrícula *") })
        SimplePicker("Conductor *", drivers, drivers.firstOrNull { it.membershipId == row.driverMembershipId }, { onDriverSelected(it) }, { onRowDriverChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked && !driverMode)
        // A driver missing from the list leaves the picker empty, but the row's id is left as it
        // is.
        if (drivers.none { it.membershipId == row.driverMembershipId }) Text("Se conserva el conductor de la hoja; el servidor comprobará su pertenencia.")
        // The primary driver is left out of the second-driver options, so the same person cannot
        // be picked twice.
        val selectableSecond = drivers.filter { it.membershipId != row.driverMembershipId }
        SimplePicker("Segundo conductor (opcional)", selectableSecond, drivers.firstOrNull { it.membershipId == row.secondaryDriverMembershipId }, { onSecondaryDriverSelected(it) }, { onRowSecondaryDriverChange(index, row, rows, error, it) }, Modifier.fillMaxWidth(), enabled = !rowLocked && !driverMode)
        // A secondary id of 0 means there is no second driver, so the button is hidden.
        if (!driverMode && row.secondaryDriverMembershipId > 0L) TextButton({ onRemoveSecondaryDriver(index, row, rows, error) }, enabled = !rowLocked) { Text("Quitar segundo conductor") }
        // Removal needs more than one row, which keeps the list from emptying. The add button
        // relies on that when it reads the last row.
        if (!driverMode && rows.size > 1) TextButton({ rows.removeAt(index) }, enabled = !rowLocked) { Text("Eliminar recorrido") }
    }
    }
    // A new row copies the last row, drivers included, and moves its date one day later. A date
    // that does not parse as ISO is copied unchanged. New rows stop at 500.
    if (!driverMode) TextButton({ val prior = rows.last().value; val next = runCatching { LocalDate.parse(prior.date).plusDays(1).toString() }.getOrDefault(prior.date); rows.add(EditableRevisionRow(value = prior.copy(date = next))) }, enabled = !locked && rows.size < 500) { Text("Añadir recorrido") }
    Text(if (driverMode) "Puedes rectificar solo tus recorridos asignados." else "Los días sin recorrido se conservan como días sin servicio.")
    // Unlike the other header fields, the reason stays editable in driver mode.
    OutlinedTextField(reasonText(reason), { onReasonChange(reason, error, it) }, Modifier.fillMaxWidth(), enabled = !locked, label = { Text("Motivo de rectificación *") })
}
