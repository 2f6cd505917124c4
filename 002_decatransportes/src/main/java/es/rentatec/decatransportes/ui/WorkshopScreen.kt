/*
 * Shows a maintenance overview of the coach fleet and lets the user open a vehicle's edit dialog
 * or jump to one of its pending services. WorkshopScreen owns a single piece of state, the vehicle
 * being edited, and passes a setter down to WorkshopOverview; VehicleDialog is shown while that
 * state is non-null and clears it on dismiss or save. WorkshopOverview asks WorkshopEngine to
 * inspect the data for the given date, then to filter those rows by the selected chip and search
 * text. It renders summary counts, filter chips and a lazy list of WorkshopVehicleCard. Each card
 * reads only its row and reports user actions back through onEdit and onOpenService.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.util.WorkshopEngine
import es.rentatec.decatransportes.util.WorkshopFilter
import es.rentatec.decatransportes.util.WorkshopLevel
import es.rentatec.decatransportes.util.WorkshopVehicle
import java.time.LocalDate

/**
 * The today default is evaluated on every call, so a recomposition after midnight passes a new
 * date, and the remember keyed on today in WorkshopOverview then re-runs the inspection.
 */
@Composable
fun WorkshopScreen(
    data: PassengerOpsData,
    onSave: (PassengerVehicle) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    onFleet: () -> Unit,
    today: LocalDate = LocalDate.now()
) {
    // Held with remember rather than rememberSaveable, so an open dialog survives recomposition
    // but is lost on a configuration change.
    var editing by remember { mutableStateOf<PassengerVehicle?>(null) }

    WorkshopOverview(data, { editing = it }, onOpenService, onFleet, today)

    // Clearing editing before calling onSave removes the dialog on the next recomposition,
    // whatever onSave does with the saved copy. Dismissing only clears the state and never calls
    // onSave.
    editing?.let { vehicle ->
        VehicleDialog(vehicle, data, { editing = null }) { saved ->
            editing = null
            onSave(saved)
        }
    }
}

@Composable
fun WorkshopOverview(
    data: PassengerOpsData,
    onEdit: (PassengerVehicle) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    onFleet: () -> Unit,
    today: LocalDate = LocalDate.now()
) {
    // Search text and chip choice live in this composable, so they reset whenever WorkshopOverview
    // leaves composition.
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(WorkshopFilter.ALL) }
    // The inspection re-runs only when data or today changes by equals; typing or switching chips
    // reuses these rows.
    val rows = remember(data, today) { WorkshopEngine.inspect(data, today) }
    // Only this cheaper filtering step reacts to the query and chip, working on the already
    // inspected rows.
    val visible = remember(rows, filter, query) { WorkshopEngine.filter(rows, filter, query) }

    Column(Modifier.fillMaxSize()) {
        PageHeader(
            title = "Taller",
            subtitle = "Mantenimiento preventivo, vencimientos y disponibilidad de la flota. Revisa primero los avisos y abre la ficha para actualizar sus datos."
        ) {
            OutlinedButton(onFleet, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)) {
                Icon(Icons.Filled.DirectionsBus, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Flota")
            }
        }
        Spacer(Modifier.height(5.dp))

        // Counts come from rows, not visible, so they stay fixed while searching or filtering.
        // Each count tests its own flag, so one coach can be counted in several buckets. For
        // example, 10 coaches with 2 needing attention, 1 of them also in the workshop, show 10,
        // 2, 1.
        CompactSummaryStrip(
            listOf(
                "Autocares" to rows.size.toString(),
                "Atención" to rows.count { it.attention }.toString(),
                "En taller / baja" to rows.count { it.inWorkshop }.toString(),
                "Próximos" to rows.count { it.upcoming }.toString()
            ),
            Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
        SearchField(
            query,
            { query = it },
            "Matrícula, autocar, modelo o aviso…",
            Modifier.fillMaxWidth()
        )
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chips appear in the enum's declaration order. Selection is exclusive, and tapping
            // the selected chip again leaves it selected.
            WorkshopFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter == option,
                    onClick = { filter = option },
                    label = { Text(option.label, fontSize = 12.sp) }
                )
            }
        }
        // The 45-day and 1.000 km thresholds here are fixed text. The "x de y" part compares the
        // filtered list with the full list, e.g. "3 de 10 autocares".
        Text(
            "${visible.size} de ${rows.size} autocares · Próximos: 45 días o 1.000 km · Fechas sin registrar requieren revisión",
            color = TextMuted,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the list whatever height is left in the Column below the header,
        // summary, search and chips.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The guidance card tells apart an empty fleet, which points to Flota, from a search
            // or filter that matched nothing.
            if (visible.isEmpty()) {
                item {
                    GuidanceCard(
                        title = if (rows.isEmpty()) "Añade tu primer autocar" else "Sin resultados",
                        message = if (rows.isEmpty()) "Abre Flota para registrar sus datos y programar el mantenimiento." else "Cambia el filtro o la búsqueda para consultar otros autocares.",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // Keys must be unique vehicle ids, because LazyColumn rejects duplicate keys. Stable
            // keys also keep each card's identity when filtering reorders or removes rows.
            items(visible, key = { it.vehicle.id }) { row -> WorkshopVehicleCard(row, onEdit, onOpenService) }
        }
    }
}

@Composable
private fun WorkshopVehicleCard(row: WorkshopVehicle, onEdit: (PassengerVehicle) -> Unit, onOpenService: (PassengerService) -> Unit) {
    val v = row.vehicle
    // Priority is checked before notices, so a row with priority 1 or lower takes the first colour
    // even when it has notices. In this card the accent only colours the no-alerts message.
    val accent = when {
        row.priority <= 1 -> Color(0xFFB42318)
        row.notices.isNotEmpty() -> Color(0xFF916600)
        else -> Color(0xFF147A4B)
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, BorderSoft)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    // The name falls back from internalName to makeModel to "Autocar". For
                    // example, plate 1234ABC with both fields blank gives "1234ABC · Autocar".
                    val title = v.plate + " · " + v.internalName.ifBlank { v.makeModel.ifBlank { "Autocar" } }
                    Text(
                        title,
                        color = BrandNavy,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The trailing if expression is appended only when makeModel is set. Mileage
                    // is printed as a raw number, e.g. "120000 km", with no grouping.
                    Text(
                        v.status.label + " · " + v.mileageKm + " km" + if (v.makeModel.isBlank()) "" else " · ${v.makeModel}",
                        color = TextMuted,
                        fontSize = 11.sp
                    )
                }
                // The icon has no description, so the semantics label adds the plate to tell each
                // card's button apart for screen readers.
                OutlinedButton(
                    onClick = { onEdit(v) },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    modifier = Modifier
                        .height(36.dp)
                        .semantics { contentDescription = "Actualizar autocar ${v.plate}" }
                ) {
                    Icon(Icons.Filled.Edit, null, Modifier.size(15.dp)); Spacer(Modifier.width(5.dp)); Text("Actualizar")
                }
            }
            if (row.notices.isEmpty()) {
                Text("Sin alertas en los datos registrados", color = accent, fontSize = 12.sp)
            } else {
                // Each notice is coloured by its own level, with ATTENTION getting the first
                // colour and any other level the second, independent of the card accent.
                row.notices.forEach { notice ->
                    Text(
                        notice.label + " · " + notice.detail,
                        color = if (notice.level == WorkshopLevel.ATTENTION) Color(0xFFB42318) else Color(0xFF916600),
                        fontSize = 12.sp
                    )
                }
            }
            // A non-positive km counts as unset. Blank parts are filtered out before joining. A
            // blank date with 5000 km gives "Próxima revisión: 5000 km", and with both set,
            // "<date> · 5000 km".
            if (v.nextMaintenanceDate.isNotBlank() || v.nextMaintenanceKm > 0) {
                val parts = listOf(
                    v.nextMaintenanceDate,
                    if (v.nextMaintenanceKm > 0) "${v.nextMaintenanceKm} km" else ""
                )
                Text("Próxima revisión: " + parts.filter { it.isNotBlank() }.joinToString(" · "), color = TextMuted, fontSize = 11.sp)
            }
            if (v.notes.isNotBlank()) {
                Text(
                    v.notes,
                    color = TextMuted,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Only the first service in list order is shown and linked, while the text counts all
            // assigned services. The divider and row are omitted when the list is empty.
            row.assignedServices.firstOrNull()?.let { service ->
                HorizontalDivider(color = BorderSoft)
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Services without a reference fall back to their id, e.g. "#42".
                    val reference = service.reference.ifBlank { "#${service.id}" }
                    // The text uses the alert colour when the coach is in the workshop, so pending
                    // services on an unavailable coach stand out.
                    Text(
                        "${row.assignedServices.size} servicios pendientes · $reference · ${service.date} ${service.startTime}",
                        Modifier.weight(1f),
                        color = if (row.inWorkshop) Color(0xFFB42318) else TextMuted,
                        fontSize = 11.sp
                    )
                    // Opens the same first service that the text describes.
                    TextButton(
                        onClick = { onOpenService(service) },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        modifier = Modifier.height(32.dp)
                    ) {
                        Text("Abrir", fontSize = 11.sp)
                        Icon(Icons.Filled.ArrowForward, null, Modifier.size(14.dp))
                    }
                }
            }
        }
    }
}
