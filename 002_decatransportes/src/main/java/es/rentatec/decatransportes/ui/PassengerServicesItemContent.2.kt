/*
 * Renders one row of a lazy list of passenger services, branching on whether the service at the
 * given index is a circuit stage. For a circuit it collects every service in data.services that
 * shares its tripGroupId and shows one aggregated row with dates, route, crew, DeCA state, totals
 * and actions; per-day rows follow when expandedTrips marks the group open. Any other service gets
 * a single row whose labels and actions depend on whether it is a vehicle task, a school route or
 * a taxi. Click handlers either write the shared MutableState holders (editing, deleting,
 * invoicing, finishing and others) so that code reading them recomposes, or call the constructor
 * callbacks. Conflicts come from PassengerOpsStore.conflicts, and DeCA readiness comes from
 * PassengerOpsStore.decaMissingFields.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.PassengerOpsStore

// Content of one item in the passenger services list: a circuit row (with its
// optional day rows) or a single service row, each with its actions.
class PassengerServicesItemContent(
    val items: List<PassengerService>,
    val data: PassengerOpsData,
    val expandedTrips: SnapshotStateMap<Long, Boolean>,
    val onOpenVehicleTasks: () -> Unit,
    val onOpenSchool: () -> Unit,
    val wide: Boolean,
    val showPrice: Boolean,
    val reviewingConflictIds: MutableState<List<Long>>,
    val onUnconfirmCircuit: (List<PassengerService>) -> Unit,
    val onConfirmCircuit: (List<PassengerService>) -> Unit,
    val onSheet: (PassengerService) -> Unit,
    val onQuote: (PassengerService) -> Unit,
    val editingCircuit: MutableState<List<PassengerService>?>,
    val drivers: List<DriverAccess>,
    val invoicing: MutableState<PassengerService?>,
    val deletingCircuit: MutableState<List<PassengerService>?>,
    val editing: MutableState<PassengerService?>,
    val serviceReminderBusy: Boolean,
    val serviceReminderAvailableAt: Map<Long, Long>,
    val onRemindDriver: (PassengerService) -> Unit,
    val finishing: MutableState<PassengerService?>,
    val reviewingMultiGroup: MutableState<PassengerService?>,
    val onDeca: (PassengerService) -> Unit,
    val deleting: MutableState<PassengerService?>
) {
    /**
     * Draws the item at index inside the list; the scope parameter is accepted alongside it. The
     * circuit branch ends with an early return, so exactly one of the two layouts is emitted per
     * call.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; an out-of-range index throws IndexOutOfBoundsException
        // before anything is drawn.
        val service = items[index]
            // Circuit stages are shown as their whole group, not as the single service that was
            // passed in.
            if (service.isCircuitStage()) {
                // Stages are gathered from data.services rather than from items, so the totals and
                // day rows cover the whole circuit even if items holds only some stages. The sort
                // goes by date, then start time, then id, so stages with equal date and time keep
                // a fixed order.
                val stages = data.services
                    .filter { it.tripGroupId == service.tripGroupId }
                    .sortedWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.id })
                // If no service in data matches the group, first and last fall back to the current
                // service. stages stays empty, so every all{} check below is true and every sum is
                // 0.
                val first = stages.firstOrNull() ?: service
                val last = stages.lastOrNull() ?: service
                // The circuit counts as a quote only when every stage has QUOTE status; one
                // confirmed stage turns the label to "Circuito".
                val circuitIsQuote = stages.all { it.status == PassengerServiceStatus.QUOTE }
                // Example: stages selling 300 and 450 with costs 200 and 300 give totalSale 750,
                // totalCost 500 and totalMargin 250.
                val totalSale = stages.sumOf { it.salePrice }
                val totalCost = stages.sumOf { it.totalCost }
                val totalMargin = totalSale - totalCost
                // Only positive DeCA ids count, and repeats collapse, so three stages sharing
                // document 12 give one id.
                val circuitDecaIds = stages.map { it.decaDocumentId }.filter { it > 0L }.distinct()
                // The circuit is pending as soon as any single stage has no DeCA document or is
                // flagged for update.
                val circuitDecaPending = stages.any { it.decaDocumentId <= 0L || it.decaNeedsUpdate }
                // Conflicts are checked stage by stage against the whole data set; one conflicting
                // stage marks the circuit.
                val circuitHasConflict = stages.any { PassengerOpsStore.conflicts(data, it).isNotEmpty() }
                // A missing map entry counts as collapsed, so circuits start closed until the menu
                // toggle stores true.
                val expanded = expandedTrips[service.tripGroupId] == true
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 62.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This column's width matches the start padding of the day rows below, so the
                    // day details line up under the circuit's second column.
                    Column(Modifier.width(if (wide) 97.dp else 83.dp).padding(horizontal = 7.dp, vertical = 5.dp)) {
                        Text(
                            localDate(first.date)?.format(dateDisplay) ?: first.date,
                            color = brandNavy,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Shows the date of the last sorted stage, so the two lines span the
                        // circuit's first to last day; unparsable dates fall back to the raw
                        // string.
                        Text(
                            "→ ${localDate(last.date)?.format(dateDisplay) ?: last.date}",
                            color = textMuted,
                            fontSize = 11.sp
                        )
                        // Counts distinct dates, not stages: stages on days 1, 1 and 2 read "2
                        // jornadas".
                        Text(
                            "${stages.map { it.date }.distinct().size} jornadas",
                            color = brandBlue,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Column(Modifier.weight(1.6f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                        // Title falls back from trip name to reference to the literal "Circuito"
                        // when each is blank.
                        Text(
                            first.tripName.ifBlank { first.reference.ifBlank { "Circuito" } },
                            color = brandBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A stage whose notes mention a return trip, in any letter case, switches
                        // the route arrow to the two-way form.
                        val roundTripStage = stages.any {
                            it.notes.contains("Ida y vuelta", ignoreCase = true) ||
                                it.notes.contains("regreso en vacío", ignoreCase = true)
                        }
                        val arrow = if (roundTripStage) " ↔ " else " → "
                        // Origin and destination come from the first stage only, even when later
                        // stages travel elsewhere.
                        Text(
                            "${first.origin}$arrow${first.destination} · circuito",
                            color = brandNavy,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            first.clientName.ifBlank {
                                // With no client name, vehicle tasks show their details and
                                // everything else shows a pending placeholder.
                                if (first.isVehicleTask()) "Encargo interno · ${first.details}" else "Cliente pendiente"
                            },
                            color = textMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                        // Blank plates and names are dropped and repeats merged, so one coach on
                        // every stage shows its plate and two distinct coaches show "2 autocares".
                        val vehicles = stages.map { it.vehiclePlate }.filter { it.isNotBlank() }.distinct()
                        // This local drivers holds names and shadows the constructor property only
                        // inside this Column; the DeCA check further down still reads the
                        // DriverAccess list.
                        val drivers = stages.map { it.driverName }.filter { it.isNotBlank() }.distinct()
                        Text(
                            when {
                                vehicles.isEmpty() -> "Autocar pendiente"
                                vehicles.size == 1 -> vehicles.first()
                                else -> "${vehicles.size} autocares"
                            },
                            color = brandNavy,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            when {
                                drivers.isEmpty() -> "Conductor pendiente"
                                drivers.size == 1 -> drivers.first()
                                else -> "${drivers.size} conductores"
                            },
                            color = textMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                        Text(
                            if (circuitIsQuote) "Presupuesto" else "Circuito",
                            color = brandBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // A conflict replaces the DeCA line with a button that sends the ids of
                        // every stage to reviewingConflictIds, so the review covers the whole
                        // circuit.
                        if (circuitHasConflict) {
                            TextButton(
                                onClick = { reviewingConflictIds.value = stages.map { it.id } },
                                modifier = Modifier.semantics {
                                    contentDescription = conflictContentDescription(first)
                                    stateDescription = "Conflicto operativo del circuito; abre la revisión completa."
                                },
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                ConflictPill("Conflicto", Color(0xFFB42318))
                            }
                        } else {
                            // Branch order matters: a quote wins first, then several documents,
                            // then pending, then a single document. Example: ids 12 and 15 with
                            // one stage needing update read "2 hojas anteriores", not "DeCA
                            // pendiente".
                            Text(
                                when {
                                    circuitIsQuote -> "Sin reserva"
                                    circuitDecaIds.size > 1 -> "${circuitDecaIds.size} hojas anteriores"
                                    circuitDecaPending -> "DeCA pendiente"
                                    circuitDecaIds.size == 1 -> "DeCA #${circuitDecaIds.first()}"
                                    else -> "DeCA del circuito"
                                },
                                color = if (circuitHasConflict) Color(0xFFB42318) else textMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Price and margin columns appear only when showPrice is set; otherwise the
                    // action row takes their place in the layout.
                    if (showPrice) {
                        Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                            Text(money(totalSale), color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // A negative margin is drawn in red, while zero or positive is drawn
                            // in green.
                            Text(
                                money(totalMargin),
                                color = if (totalMargin < 0.0) Color(0xFFB42318) else Color(0xFF147A4B),
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The action area has a fixed 270 dp width so the buttons line up across
                    // circuit and single rows.
                    Row(Modifier.width(270.dp), verticalAlignment = Alignment.CenterVertically) {
                        OpsRowAction("Editar") { editingCircuit.value = stages }
                        // DeCA can be generated only if every stage has no missing fields. Primary
                        // and secondary drivers are looked up by membership id in the DriverAccess
                        // list, and null is passed when no member matches.
                        val circuitCanGenerateDeca = stages.all { stage ->
                            PassengerOpsStore.decaMissingFields(
                                stage,
                                drivers.firstOrNull { it.membershipId == stage.driverMembershipId },
                                drivers.firstOrNull { it.membershipId == stage.secondaryDriverMembershipId }
                            ).isEmpty()
                        }
                        // Unconfirming needs every stage to already have a current DeCA document
                        // and a confirmed, in-progress or completed status.
                        val circuitCanUnconfirm = stages.all { stage ->
                            stage.decaDocumentId > 0L && !stage.decaNeedsUpdate &&
                                stage.status in setOf(
                                    PassengerServiceStatus.CONFIRMED,
                                    PassengerServiceStatus.IN_PROGRESS,
                                    PassengerServiceStatus.COMPLETED
                                )
                        }
                        // True only while no stage has started or finished.
                        val circuitCanStartUnconfirm = stages.none {
                            it.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
                        }
                        // Three outcomes: documented and untouched gives "Desconfirmar";
                        // documented but started gives a plain notice; anything else offers
                        // "Confirmar", or "Rectificar" when some stage is flagged for update.
                        if (circuitCanUnconfirm) {
                            if (circuitCanStartUnconfirm) {
                                OpsRowAction("Desconfirmar") { onUnconfirmCircuit(stages) }
                            } else {
                                Text(
                                    "En curso/finalizado",
                                    Modifier.padding(horizontal = 5.dp),
                                    color = textMuted,
                                    fontSize = 10.5.sp
                                )
                            }
                        } else {
                            OpsRowAction(
                                if (stages.any { it.decaNeedsUpdate }) "Rectificar" else "Confirmar"
                            ) { onConfirmCircuit(stages) }
                        }
                        // The sheet, quote and invoice actions use the first stage as the
                        // circuit's representative, while delete receives all stages. The toggle
                        // flips the expandedTrips entry read above, which recomposes this item
                        // with or without day rows.
                        CircuitActionsMenu(
                            first,
                            expanded,
                            circuitCanGenerateDeca,
                            { expandedTrips[service.tripGroupId] = !expanded },
                            { onSheet(first) },
                            { onQuote(first) },
                            { invoicing.value = first },
                            { deletingCircuit.value = stages }
                        )
                    }
                }
                // Each sorted stage gets its own row, and a tap anywhere on it edits that stage
                // alone.
                if (expanded) {
                    stages.forEach { day ->
                        Row(
                            Modifier.fillMaxWidth().background(Color(0xFFF8FAFC))
                                .clickable { editing.value = day }.padding(start = if (wide) 97.dp else 83.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // When several stages share a date, the text after the last "-T"
                                // in the reference is shown as the record number, with "1" when
                                // there is none; e.g. "X-T3" reads "registro 3", otherwise the
                                // line reads "jornada".
                                Text(
                                    "Día ${day.tripDay}/${day.tripTotalDays} · ${localDate(day.date)?.format(dateDisplay) ?: day.date} · ${day.startTime}–${day.endTime} · ${if (stages.count { it.date == day.date } > 1) "registro ${day.reference.substringAfterLast("-T", "1")}" else "jornada"}",
                                    color = brandNavy,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    "${day.origin} → ${day.destination} · ${day.vehiclePlate.ifBlank { "autocar pendiente" }} · ${day.driverName.ifBlank { "conductor pendiente" }}",
                                    color = textMuted,
                                    fontSize = 10.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // A service with no entry in serviceReminderAvailableAt passes 0L
                                // as its availability time.
                                ServiceDriverReminderAction(
                                    day,
                                    serviceReminderBusy,
                                    serviceReminderAvailableAt[day.id] ?: 0L,
                                    onRemindDriver,
                                    true
                                )
                            }
                            Text(day.status.label, color = brandBlue, fontSize = 10.5.sp)
                            Spacer(Modifier.width(8.dp))
                            OpsRowAction("Editar") { editing.value = day }
                            // Finishing is offered per day only when office finishing is supported
                            // and the day is confirmed or in progress; circuits have no bulk
                            // finish.
                            if (data.officeFinishSupported &&
                                day.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)
                            ) {
                                OpsRowAction("Finalizar") { finishing.value = day }
                            }
                        }
                        HorizontalDivider(color = borderSoft)
                    }
                }
                // The closing divider separates the circuit block from the next item, and the
                // return keeps the single-service layout from being drawn as well.
                HorizontalDivider(color = borderSoft)
                return
            }
            // Conflicts are de-duplicated by detail text, so the count below reflects distinct
            // problems rather than repeated matches.
            val conflicts = PassengerOpsStore.conflicts(data, service).distinctBy { it.detail }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 55.dp)
                    .clickable {
                        // Row taps are routed with vehicle tasks first, then school routes, and
                        // only other services open the editor.
                        if (service.isVehicleTask()) onOpenVehicleTasks()
                        else if (isSchoolRoute(service)) onOpenSchool()
                        else editing.value = service
                    }
                ,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.width(if (wide) 97.dp else 83.dp).padding(horizontal = 7.dp, vertical = 5.dp)) {
                    Text(
                        localDate(service.date)?.format(dateDisplay) ?: service.date,
                        color = brandNavy,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The second line of the date column shows the service's scheduleLabel.
                    Text(service.scheduleLabel, color = textMuted, fontSize = 11.sp)
                }
                Column(Modifier.weight(1.6f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                    // A blank reference falls back to the numeric id, e.g. "#42".
                    Text(
                        service.reference.ifBlank { "#${service.id}" },
                        color = brandBlue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "${service.origin} → ${service.destination}",
                        color = brandNavy,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        service.clientName.ifBlank {
                            if (service.isVehicleTask()) "Encargo interno · ${service.details}" else "Cliente pendiente"
                        },
                        color = textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Services in a multi-group show a tappable pill that stores the service in
                    // reviewingMultiGroup.
                    if (service.multiGroupId.isNotBlank()) {
                        TextButton(
                            onClick = { reviewingMultiGroup.value = service },
                            contentPadding = PaddingValues(0.dp)
                        ) { MultiGroupPill(service) }
                    }
                }
                Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                    Text(
                        service.vehiclePlate.ifBlank { "Autocar pendiente" },
                        color = brandNavy,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        service.driverLabel,
                        color = textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The driver's operational label appears only in the wide layout, for an
                    // assigned driver (membership id above 0) on a confirmed, in-progress or
                    // completed service; its leading "Conductor · " prefix is removed.
                    if (wide && service.driverMembershipId > 0L && service.status in setOf(
                            PassengerServiceStatus.CONFIRMED,
                            PassengerServiceStatus.IN_PROGRESS,
                            PassengerServiceStatus.COMPLETED
                        )
                    ) {
                        Text(
                            driverOperationalLabel(service).removePrefix("Conductor · "),
                            color = brandBlue,
                            fontSize = 10.sp
                        )
                    }
                    // The reminder action sits under the crew details, with the same arguments the
                    // circuit day rows use.
                    ServiceDriverReminderAction(
                        service,
                        serviceReminderBusy,
                        serviceReminderAvailableAt[service.id] ?: 0L,
                        onRemindDriver,
                        true
                    )
                }
                Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                    Text(
                        service.status.label,
                        color = brandBlue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The first matching case wins. Example: a taxi service with no document reads
                    // "Taxi · Sin DeCA" even when it has conflicts, because the taxi check comes
                    // before the conflict count.
                    Text(
                        when {
                            service.isVehicleTask() -> "Encargo · Sin DeCA"
                            isSchoolRoute(service) -> "Escolar · Sin DeCA"
                            isTaxiService(data, service) && service.decaDocumentId <= 0L -> "Taxi · Sin DeCA"
                            conflicts.isNotEmpty() -> "${conflicts.size} conflictos"
                            service.decaNeedsUpdate -> "DeCA rectificar"
                            service.decaDocumentId > 0L -> "DeCA #${service.decaDocumentId}"
                            service.status == PassengerServiceStatus.QUOTE -> "Sin reserva"
                            else -> "DeCA pendiente"
                        },
                        color = if (conflicts.isNotEmpty() || service.decaNeedsUpdate) Color(0xFFB42318) else textMuted,
                        fontSize = 10.sp,
                        maxLines = if (confirmedWithoutDeca(service)) 2 else 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // When the conflict count takes the status line, this extra line still flags
                    // the missing DeCA for non-taxi services.
                    if (confirmedWithoutDeca(service) && !isTaxiService(data, service) && conflicts.isNotEmpty()) {
                        Text(
                            "DeCA pendiente",
                            color = Color(0xFF9A6700),
                            fontSize = 10.sp,
                            maxLines = 2
                        )
                    }
                }
                // Single-service price uses the service's own margin value instead of computing
                // sale minus cost here.
                if (showPrice) {
                    Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                        Text(money(service.salePrice), color = brandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(
                            money(service.margin),
                            color = if (service.margin < 0.0) Color(0xFFB42318) else Color(0xFF147A4B),
                            fontSize = 11.sp
                        )
                    }
                }
                Row(
                    Modifier.width(270.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Vehicle tasks and school routes get only a link to their own screens; every
                    // other service gets editing, optional DeCA generation and the full menu.
                    if (service.isVehicleTask()) {
                        OpsRowAction("Ver encargo") { onOpenVehicleTasks() }
                    } else if (isSchoolRoute(service)) {
                        OpsRowAction("Ruta escolar") { onOpenSchool() }
                    } else {
                        OpsRowAction("Editar") { editing.value = service }
                        // Offers a direct DeCA button for confirmed non-taxi services that lack
                        // one, calling the same onDeca that the menu uses.
                        if (confirmedWithoutDeca(service) && !isTaxiService(data, service)) {
                            OpsRowAction("Generar DeCA ahora") { onDeca(service) }
                        }
                        // The menu gets the taxi flag and office-finish support to decide its
                        // options; each lambda either forwards this service to a callback or
                        // stores it in the matching MutableState.
                        ServiceActionsMenu(
                            service,
                            isTaxiService(data, service),
                            data.officeFinishSupported,
                            { onSheet(service) },
                            { onQuote(service) },
                            { invoicing.value = service },
                            { onDeca(service) },
                            { editing.value = service },
                            { finishing.value = service },
                            { deleting.value = service }
                        )
                    }
                }
            }
            // Closing divider for the single-service row.
            HorizontalDivider(color = borderSoft)
    }

}
