/*
 * Renders the passenger fleet screen: a searchable, status-filtered vehicle table with per-row
 * warnings, a vehicle form and a delete confirmation. ViajerosFleet keeps four remembered states
 * (editing, deleting, search text, status filter) and re-filters data.vehicles on every
 * recomposition. It then builds one PassengerFleetItemContent, which the lazy list calls once per
 * row index. Rows never change data themselves. A row tap, Editar or Borrar only writes the
 * vehicle into the shared editing or deleting state, and that state makes ViajerosFleet show the
 * matching dialog. Saving or confirming clears the state before calling onSave or onDelete.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.VehicleOpsStatus
import java.time.LocalDate

/**
 * Draws one table row per index. The items list must be the same filtered list whose size the lazy
 * list uses, because invoke indexes it directly. The editing and deleting holders are the screen's
 * own states, so writing to them opens its dialogs.
 */
class PassengerFleetItemContent(
    private val items: List<PassengerVehicle>,
    private val today: java.time.LocalDate,
    private val editing: MutableState<PassengerVehicle?>,
    private val wide: Boolean,
    private val showKm: Boolean,
    private val deleting: MutableState<PassengerVehicle?>
) {
    // A blank or malformed date reads as no date.
    private fun localDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.trim()) }.getOrNull()

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is always below items.size here, because the lazy list's count comes from the
        // same filtered list.
        val vehicle = items[index]

        // Dated documents that expire within the next 45 days (or already expired)
        val expiring =
            (listOf(
                vehicle.itvExpiry,
                vehicle.insuranceExpiry,
                vehicle.nextMaintenanceDate
            ) + if (vehicle.isTaxi) emptyList() else listOf(vehicle.tachographExpiry))
                .count { value ->
                    localDate(value)?.let { !it.isAfter(today.plusDays(45)) } == true
                }

        // Counts blank ITV and insurance dates, plus the tachograph date for non-taxis; the next
        // maintenance date is left out, unlike in expiring. A non-blank but malformed date counts
        // as neither missing nor expiring. Example: a coach with a blank tachograph date and ITV
        // due in 10 days gives expiring 1 and missing 1.
        val missing =
            (listOf(vehicle.itvExpiry, vehicle.insuranceExpiry) + if (vehicle.isTaxi) emptyList() else listOf(vehicle.tachographExpiry)).count { value ->
                value.isBlank()
            }

        // A nextMaintenanceKm of zero or less means no km target, so the row is never flagged.
        // Example: mileage 150000 against a target of 150000 is due.
        val maintenanceDue =
            vehicle.nextMaintenanceKm > 0 && vehicle.mileageKm >= vehicle.nextMaintenanceKm
        // Keyed on the vehicle, so the lambdas keep their identity across recompositions but are
        // rebuilt when filtering puts a different vehicle at this index. A row tap and Editar both
        // open the same form.
        val fleetItemContent = remember(vehicle) {
            { editing.value = vehicle }
        }
        val fleetItemEditaction = remember(vehicle) { { editing.value = vehicle } }
        val fleetItemDeleteAction = remember(vehicle) { { deleting.value = vehicle } }

        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clickable(onClick = fleetItemContent),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this column stretches. Every other column has a fixed width that must match the
            // header row built in ViajerosFleet.
            Column(Modifier.weight(1.2f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                // Falls back to the plate when no internal name is set.
                Text(
                    if (vehicle.internalName.isBlank()) vehicle.plate else vehicle.internalName,
                    color = brandNavy,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (wide) Text(
                    ("${if (vehicle.isTaxi) "Taxi" else "Autocar"} · ${if (vehicle.makeModel.isBlank()) "Modelo pendiente" else vehicle.makeModel}"),
                    color = textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            OpsCell(
                vehicle.plate,
                Modifier.width(88.dp),
                highlight = true
            )
            // Zero or negative seat counts show a dash.
            val seats = vehicle.seats.takeIf { it > 0 }?.toString() ?: "—"
            OpsCell(
                seats, Modifier
                    .width(45.dp)
            )
            val state = vehicle.status.label
            Text(
                text = state,
                modifier = Modifier
                    .width(107.dp)
                    .padding(horizontal = 7.dp),
                color = when (vehicle.status) {
                    // Green for available, red for out of service, amber for any other status.
                    VehicleOpsStatus.AVAILABLE -> Color(0xFF147A4B)
                    VehicleOpsStatus.OUT_OF_SERVICE -> Color(0xFFB42318)
                    else -> Color(0xFF916600)
                },
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Column(
                Modifier
                    .width(if (wide) 108.dp else 77.dp)
                    .padding(horizontal = 7.dp)
            ) {
                // Expiring dates take precedence, so the coach above reads "1 avisos" and its
                // missing count is not shown. Either count turns the text amber.
                Text(
                    when {
                        expiring > 0 -> "$expiring avisos"
                        missing > 0 -> "$missing pendientes"
                        else -> "Sin avisos"
                    },
                    color = if (expiring > 0 || missing > 0) Color(0xFF916600) else Color(0xFF147A4B),
                    fontSize = 11.sp
                )
                if (maintenanceDue) Text(
                    "Mant. por km",
                    color = Color(0xFFB42318),
                    fontSize = 10.sp
                )
            }
            // Appears only when the header row also shows the Km column, which keeps the columns
            // aligned.
            if (showKm) OpsCell(
                km(vehicle.mileageKm), Modifier.width(88.dp), alignEnd = true
            )
            Row(Modifier.width(109.dp), verticalAlignment = Alignment.Top) {
                OpsRowAction("Editar", fleetItemEditaction)
                OpsRowAction("Borrar", fleetItemDeleteAction, danger = true)
            }
        }
        HorizontalDivider(color = borderSoft)
    }
}

// Kilometres with Spanish thousands grouping: 120000 reads "120.000".
internal fun km(value: Int): String = String.format(java.util.Locale("es", "ES"), "%,d", value)

/**
 * Fleet screen («fleet»): the vehicle table with its search and summary, the vehicle form and the
 * delete confirmation.
 */
@Composable
fun ViajerosFleet(
    data: PassengerOpsData,
    busy: Boolean,
    onSave: (PassengerVehicle) -> Unit,
    onDelete: (Long) -> Unit,
    today: LocalDate = LocalDate.now(),
) {
    // A non-null value means the form is open for that vehicle; deleting works the same way for
    // the confirmation.
    val editing = remember { mutableStateOf<PassengerVehicle?>(null) }
    val deleting = remember { mutableStateOf<PassengerVehicle?>(null) }
    var search by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<VehicleOpsStatus?>(null) }
    // The search is trimmed and matched case-insensitively as a substring of the name, plate or
    // model; a blank search matches every vehicle.
    val filtered = data.vehicles.filter { vehicle ->
        (status == null || vehicle.status == status) &&
            (search.isBlank() || listOf(vehicle.internalName, vehicle.plate, vehicle.makeModel).any { it.contains(search.trim(), ignoreCase = true) })
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageHeader("Flota", "Autocares y taxis de la empresa: plazas, estado, vencimientos y kilómetros.") {
            // A new vehicle starts with id 0. The button is disabled while busy.
            Button(onClick = { editing.value = PassengerVehicle(0L) }, enabled = !busy) { Text("Nuevo vehículo") }
        }
        SearchField(search, { search = it }, "Buscar nombre, matrícula o modelo…", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(status == null, { status = null }, { Text("Todos") })
            VehicleOpsStatus.entries.forEach { option -> FilterChip(status == option, { status = option }, { Text(option.label) }) }
        }
        // Mostrados reflects the filter, but the available and seat totals always cover the whole
        // fleet. Negative seat counts add nothing.
        CompactSummaryStrip(listOf(
            "Mostrados" to "${filtered.size} / ${data.vehicles.size}",
            "Disponibles" to data.vehicles.count { it.status == VehicleOpsStatus.AVAILABLE }.toString(),
            "Plazas" to data.vehicles.sumOf { it.seats.coerceAtLeast(0) }.toString(),
        ))
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Example: at 900dp the Km column shows, but the type/model line does not, and the
            // Avisos column uses the narrow 77dp width.
            val wide = maxWidth >= 1000.dp
            val showKm = maxWidth >= 820.dp
            ScrollableLazyColumn(Modifier.fillMaxSize(), 0.dp) {
                item {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        OpsCell("Vehículo", Modifier.weight(1.2f), bold = true)
                        OpsCell("Matrícula", Modifier.width(88.dp), bold = true)
                        OpsCell("Pl.", Modifier.width(45.dp), bold = true)
                        OpsCell("Estado", Modifier.width(107.dp), bold = true)
                        OpsCell("Avisos", Modifier.width(if (wide) 108.dp else 77.dp), bold = true)
                        if (showKm) OpsCell("Km", Modifier.width(88.dp), bold = true, alignEnd = true)
                        // Blank header over the Editar/Borrar column.
                        OpsCell("", Modifier.width(109.dp))
                    }
                }
                // The message tells an empty fleet apart from a search or filter that matches
                // nothing.
                if (filtered.isEmpty()) item {
                    Text(if (data.vehicles.isEmpty()) "Todavía no hay vehículos en la flota." else "Ningún vehículo coincide con la búsqueda.", color = textMuted)
                }
                // One renderer is built per list build and is shared by all rows; each row call
                // passes its item scope and index.
                val row = PassengerFleetItemContent(filtered, today, editing, wide, showKm, deleting)
                items(filtered.size) { index -> row(this, index) }
            }
        }
    }
    // Cancel only clears the state. Save clears it first and then hands the edited vehicle to
    // onSave.
    editing.value?.let { vehicle ->
        VehicleDialog(vehicle, data, { editing.value = null }) { saved ->
            editing.value = null
            onSave(saved)
        }
    }
    // Confirm clears the state and deletes by id, and it is disabled while busy. Cancel and
    // dismissing always work.
    deleting.value?.let { vehicle ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Borrar vehículo") },
            text = { Text("Se borrará ${vehicle.internalName.ifBlank { vehicle.plate }} (${vehicle.plate}) de la flota.") },
            confirmButton = { TextButton(onClick = { deleting.value = null; onDelete(vehicle.id) }, enabled = !busy) { Text("Borrar", color = alertRed) } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancelar") } },
        )
    }
}
