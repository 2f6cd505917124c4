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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRestoredRejectedCircuit
import java.time.LocalDate

@Composable
private fun ColumnScope.RecoveredCircuitEditorBody(
    draft: StandaloneRestoredRejectedCircuit,
    operationScope: MutableState<String>,
    locked: Boolean,
    driverMode: Boolean,
    name: MutableState<String>,
    error: MutableState<String?>,
    rows: SnapshotStateList<EditableRecoveredRow>,
    reason: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    actorMembershipId: Long,
    types: List<Pair<String, String>>,
    savedVehicles: List<SavedVehicle>,
    drivers: List<DriverAccess>,
) {
    PageHeader(
        title = "Recuperar circuito DeCa",
        subtitle = "Los datos de cada recorrido se han conservado para corregirlos.",
    )
    Text("Motivo del rechazo: ${draft.source.message}")
    if (draft.action == "revise") {
        Text("Rectificación del documento #${draft.priorDocumentId}")
    }
    Spacer(Modifier.height(12.dp))
    val scopes = listOf(
        "mainland_balearics" to "Península y Baleares",
        "canary_islands" to "Canarias",
        "international_other" to "Internacional",
    )
    // The scope is compared by its code; a code outside the three listed leaves the picker with
    // nothing selected.
    SimplePicker(
        "Ámbito del circuito *",
        scopes,
        scopes.firstOrNull { it.first == scopeOf(operationScope) },
        ::scopeChoice,
        { scopeChanged(operationScope, it) },
        Modifier.fillMaxWidth(),
        enabled = !locked && !driverMode,
    )
    // These two scopes stay selectable, but the notice warns they are not yet supported for
    // circuits.
    if (scopeOf(operationScope) == "canary_islands" ||
        scopeOf(operationScope) == "international_other"
    ) {
        Text("Este ámbito necesita documentación específica y aún no está disponible para circuitos.")
    }
    OutlinedTextField(
        nameOf(name),
        { nameChanged(name, error, it) },
        Modifier.fillMaxWidth(),
        enabled = !locked && !driverMode,
        label = { Text("Nombre del circuito *") },
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        QuoteDateField(
            "Fecha de inicio *",
            startOf(start),
            { startChanged(start, error, it) },
            !locked && !driverMode,
            Modifier.weight(1f),
        )
        QuoteDateField(
            "Fecha de fin *",
            endOf(end),
            { endChanged(end, error, it) },
            !locked && !driverMode,
            Modifier.weight(1f),
        )
    }
    // Each journey is keyed by its own row.key, not its position, so field state stays with the
    // right journey after a removal shifts the indices passed to the change handlers.
    rows.forEachIndexed { index, row ->
        key(row.key) {
            val value = row.value
            // In driver mode only the journeys assigned to the acting driver stay editable.
            val assigned = actorMembershipId > 0L && (
                value.driverMembershipId == actorMembershipId ||
                    value.secondaryDriverMembershipId == actorMembershipId
                )
            // The global lock overrides everything; in driver mode, journeys not assigned to the
            // actor are read-only as well.
            val rowLocked = locked || (driverMode && !assigned)
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))
            Text(
                "Recorrido ${index + 1}",
                style = MaterialTheme.typography.titleMedium,
            )
            QuoteDateField(
                "Fecha *",
                value.date,
                { dateChanged(index, value, rows, error, it) },
                !rowLocked,
                Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value.contractorName,
                { contractorNameChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Transportista") },
            )
            OutlinedTextField(
                value.contractorTaxId,
                { contractorTaxIdChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("NIF del transportista") },
            )
            OutlinedTextField(
                value.origin,
                { originChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Origen *") },
            )
            OutlinedTextField(
                value.destination,
                { destinationChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Destino *") },
            )
            OutlinedTextField(
                value.stops,
                { stopsChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Paradas intermedias") },
            )
            SimplePicker(
                "Naturaleza del servicio *",
                types,
                types.firstOrNull { it.first == value.serviceType },
                ::serviceTypeChoice,
                { serviceTypeChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked,
            )
            OutlinedTextField(
                value.detail,
                { detailChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Detalle del servicio *") },
            )
            // The saved-plate picker is only a shortcut; the free-text plate field below remains
            // the value that is edited.
            if (savedVehicles.isNotEmpty()) {
                SimplePicker(
                    "Matrícula guardada",
                    savedVehicles,
                    savedVehicles.firstOrNull { it.plate == value.vehiclePlate },
                    ::vehicleChoice,
                    { vehicleChanged(index, value, rows, error, it) },
                    Modifier.fillMaxWidth(),
                    !rowLocked,
                )
            }
            OutlinedTextField(
                value.vehiclePlate,
                { vehiclePlateChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                enabled = !rowLocked,
                label = { Text("Vehículo matrícula *") },
            )
            // Drivers can edit their own journeys but cannot reassign the primary or secondary
            // driver.
            SimplePicker(
                "Conductor *",
                drivers,
                drivers.firstOrNull { it.membershipId == value.driverMembershipId },
                ::driverChoice,
                { driverChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked && !driverMode,
            )
            // Shown whenever no listed driver matches this row's driver, which includes an unset
            // id.
            if (drivers.none { it.membershipId == value.driverMembershipId }) {
                Text("Se conserva el conductor de la hoja; el servidor comprobará su pertenencia.")
            }
            SimplePicker(
                "Segundo conductor (opcional)",
                drivers.filter { it.membershipId != value.driverMembershipId },
                drivers.firstOrNull { it.membershipId == value.secondaryDriverMembershipId },
                ::secondaryDriverChoice,
                { secondaryDriverChanged(index, value, rows, error, it) },
                Modifier.fillMaxWidth(),
                !rowLocked && !driverMode,
            )
            // The clear button appears only once a secondary driver id above zero is set.
            if (!driverMode && value.secondaryDriverMembershipId > 0L) {
                TextButton(
                    { clearSecondaryDriver(index, value, rows, error) },
                    enabled = !rowLocked,
                ) { Text("Quitar segundo conductor") }
            }
            // Drivers cannot remove journeys, and the last remaining journey cannot be removed.
            if (!driverMode && rows.size > 1) {
                TextButton(
                    { rows.removeAt(index) },
                    enabled = !rowLocked,
                ) { Text("Eliminar recorrido") }
            }
        }
    }
    if (!driverMode) {
        TextButton(
            {
                // The new journey copies the last one onto the following day,
                // keeping the same date when it cannot be parsed.
                val previous = rows.last().value
                // The date must be in ISO form (year-month-day) to advance; the last day of a
                // month rolls over to the first of the next.
                val date = runCatching { LocalDate.parse(previous.date).plusDays(1).toString() }
                    .getOrDefault(previous.date)
                rows += EditableRecoveredRow(value = previous.copy(date = date))
            },
            enabled = !locked && rows.size < 500,
        ) { Text("Añadir día") }
    }
    Text(
        if (driverMode) {
            "Puedes rectificar solo tus recorridos asignados."
        } else {
            "Los días sin recorrido se conservan como días sin servicio."
        },
    )
    // Only a revision asks for its own reason, alongside the rejected document number shown at the
    // top.
    if (draft.action == "revise") {
        OutlinedTextField(
            reasonOf(reason),
            { reasonChanged(reason, error, it) },
            Modifier.fillMaxWidth(),
            enabled = !locked,
            label = { Text("Motivo de la rectificación *") },
        )
    }
}
