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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.CircuitItinerary
import es.rentatec.decatransportes.util.PassengerOpsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of one row in the passenger services list. A circuit stage is drawn as a
// summary of the whole circuit (with its stages listed below when expanded); any other
// service is drawn as a single row with its own actions.
@Composable
internal fun LazyItemScope.PassengerServicesItemContent(
    service: PassengerService,
    data: PassengerOpsData,
    expandedTrips: SnapshotStateMap<Long, Boolean>,
    onCollaboratorSheet: ((PassengerService) -> Unit)?,
    onOpenVehicleTasks: () -> Unit,
    onOpenSchool: () -> Unit,
    wide: Boolean,
    showPrice: Boolean,
    reviewingConflictIds: MutableState<List<Long>>,
    onUnconfirmCircuit: (List<PassengerService>) -> Unit,
    onConfirmCircuit: (List<PassengerService>) -> Unit,
    onSheet: (PassengerService) -> Unit,
    onQuote: (PassengerService) -> Unit,
    prepareLinkedQuoteInvoice: suspend (PassengerService) -> PassengerService?,
    invoiceScope: CoroutineScope,
    editingCircuit: MutableState<List<PassengerService>?>,
    drivers: List<DriverAccess>,
    preparingInvoice: MutableState<Boolean>,
    invoicing: MutableState<PassengerService?>,
    invoicePreparationError: MutableState<String?>,
    deletingCircuit: MutableState<List<PassengerService>?>,
    editing: MutableState<PassengerService?>,
    serviceReminderBusy: Boolean,
    serviceReminderAvailableAt: Map<Long, Long>,
    onRemindDriver: (PassengerService) -> Unit,
    finishing: MutableState<PassengerService?>,
    reviewingMultiGroup: MutableState<String?>,
    onDeca: (PassengerService) -> Unit,
    deleting: MutableState<PassengerService?>,
) {
    // A circuit stage is drawn as a summary of its whole circuit; any other service gets a single
    // row.
    if (service.isCircuitStage) {
        // Every service sharing this tripGroupId is a stage of the circuit. Sorting by date, then
        // start time, then id gives a fixed order, so first and last are the same on every
        // recomposition, even when two stages share a date and start time.
        val stages = data.services
            .filter { it.tripGroupId == service.tripGroupId }
            .sortedWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.id })
        // If no service in data shares the group, the summary falls back to this service alone for
        // its first and last stage.
        val first = stages.firstOrNull() ?: service
        val last = stages.lastOrNull() ?: service
        val allQuotes = stages.all { it.status == PassengerServiceStatus.QUOTE }
        // Totals cover every stage. For example, prices 300 + 250 = 550 and costs 200 + 400 = 600
        // give a margin of -50, which is drawn red.
        val totalPrice = stages.sumOf { it.salePrice }
        val totalCost = stages.sumOf { it.totalCost }
        val totalMargin = totalPrice - totalCost
        // Stages with id <= 0 have no document. distinct() collapses stages that share one
        // document. For example, ids [12, 12, 0] give [12], which shows as "DeCA #12".
        val circuitDocumentIds = stages.map { it.decaDocumentId }.filter { it > 0L }.distinct()
        // A transferred stage never makes the circuit pending. An in-house stage does when it has
        // no document yet or its document needs updating.
        val circuitDocumentPending = stages.any {
            !it.isTransferredToCollaborator && (it.decaDocumentId <= 0L || it.decaNeedsUpdate)
        }
        val anyConflict = stages.any { PassengerOpsStore.conflicts(data, it).isNotEmpty() }
        // Expansion is keyed by tripGroupId, so all stages of a circuit share one toggle. A
        // missing key means collapsed.
        val expanded = expandedTrips[service.tripGroupId] == true

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This width matches the start padding of the expanded stage rows, so their text lines
            // up under the summary's second column.
            Column(Modifier.width(if (wide) 97.dp else 83.dp).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(
                    localDate(first.date)?.format(dateDisplay) ?: first.date,
                    color = BrandNavy, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                // The end date is taken from the second value returned by CircuitItinerary.range.
                // When that value doesn't parse as a date, the last stage's raw date text is shown
                // instead.
                Text(
                    "→ " + (localDate(CircuitItinerary.range(stages, stages).second)?.format(dateDisplay) ?: last.date),
                    color = TextMuted, fontSize = 11.sp,
                )
                // Counts distinct dates, not stages. Three stages on two dates show "2 jornadas".
                Text(
                    "${stages.map { it.date }.distinct().size} jornadas",
                    color = BrandBlue, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Column(Modifier.weight(1.6f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(
                    first.tripName.ifBlank { first.reference.ifBlank { "Circuito" } },
                    color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A circuit counts as a round trip when any stage's notes contain either phrase,
                // ignoring case.
                val roundTrip = stages.any {
                    it.notes.contains("Ida y vuelta", ignoreCase = true) ||
                        it.notes.contains("regreso en vacío", ignoreCase = true)
                }
                Text(
                    if (roundTrip) "${first.origin} ↔ ${first.destination} · circuito"
                    else "${first.origin} → ${first.destination} · circuito",
                    color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    first.clientName.ifBlank {
                        if (first.isVehicleTask) "Encargo interno · ${first.details}" else "Cliente pendiente"
                    },
                    color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                val assignedVehicles = stages.map { it.vehiclePlate }.filter { it.isNotBlank() }.distinct()
                // The secondary driver counts only when teamDriving is set. Blank names are
                // dropped, and distinct() makes a driver who works several stages count once.
                val assignedDrivers = stages
                    .flatMap { listOf(it.driverName) + if (it.teamDriving) listOf(it.secondaryDriverName) else emptyList() }
                    .filter { it.isNotBlank() }
                    .distinct()
                Text(
                    when {
                        // Transferring every stage takes priority over any plates assigned to it.
                        stages.all { it.isTransferredToCollaborator } -> "Transferido a colaborador"
                        assignedVehicles.isEmpty() -> "Autocar pendiente"
                        assignedVehicles.size == 1 -> assignedVehicles.first()
                        else -> "${assignedVehicles.size} autocares"
                    },
                    color = BrandNavy, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (stages.all { it.isTransferredToCollaborator }) {
                        // Each collaborator is listed once, in stage order, separated by " · ".
                        stages.map { it.collaboratorName }.distinct().joinToString(" · ")
                    } else when {
                        assignedDrivers.isEmpty() -> "Conductor pendiente"
                        assignedDrivers.size == 1 -> assignedDrivers.first()
                        else -> "${assignedDrivers.size} conductores"
                    },
                    color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                Text(
                    if (allQuotes) "Presupuesto" else "Circuito",
                    color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                if (anyConflict) {
                    TextButton(
                        onClick = { reviewingConflictIds.value = stages.map { it.id } },
                        modifier = Modifier.semantics { contentDescription = "Conflictos de ${first.reference}" },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("Conflicto", color = Color(0xFFB42318), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // The order of these branches matters. Two or more documents are reported
                    // before a pending stage, so a circuit with two documents and one unsent stage
                    // reads "2 hojas por tramo".
                    Text(
                        when {
                            stages.all { it.isTransferredToCollaborator } -> "Gestión externa"
                            allQuotes -> "Sin reserva"
                            circuitDocumentIds.size > 1 -> "${circuitDocumentIds.size} hojas por tramo"
                            circuitDocumentPending -> "DeCA pendiente"
                            circuitDocumentIds.size == 1 -> "DeCA #${circuitDocumentIds.first()}"
                            else -> "DeCA del circuito"
                        },
                        color = if (anyConflict) Color(0xFFB42318) else TextMuted,
                        fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (showPrice) {
                Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                    Text(money(totalPrice), color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(
                        money(totalMargin),
                        color = if (totalMargin < 0.0) Color(0xFFB42318) else Color(0xFF147A4B),
                        fontSize = 11.sp,
                    )
                }
            }
            Row(Modifier.width(270.dp), verticalAlignment = Alignment.CenterVertically) {
                OpsRowAction("Editar", { editingCircuit.value = stages })
                // Every stage still handled in-house has all the data DeCA needs.
                val circuitReady = stages.filterNot { it.isTransferredToCollaborator }.all { stage ->
                    val driver = drivers.firstOrNull { it.membershipId == stage.driverMembershipId }
                    PassengerOpsStore.decaMissingFields(
                        stage,
                        driver,
                        drivers.firstOrNull { it.membershipId == stage.secondaryDriverMembershipId },
                    ).isEmpty()
                }
                // Transferred stages are left out of the check. When every stage is transferred,
                // the filtered list is empty and all() returns true, so the circuit counts as
                // complete. canUnconfirm is then false and the row shows "Transferido".
                val circuitComplete = stages.filterNot { it.isTransferredToCollaborator }.all {
                    it.decaDocumentId > 0L && !it.decaNeedsUpdate && it.status in setOf(
                        PassengerServiceStatus.CONFIRMED,
                        PassengerServiceStatus.IN_PROGRESS,
                        PassengerServiceStatus.COMPLETED,
                    )
                }
                if (circuitComplete) {
                    // Unconfirming needs at least one in-house stage, and no stage may be in
                    // progress or completed yet.
                    val canUnconfirm = stages.any { !it.isTransferredToCollaborator } &&
                        stages.none {
                            it.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
                        }
                    if (canUnconfirm) {
                        OpsRowAction("Desconfirmar", { onUnconfirmCircuit(stages) })
                    } else {
                        Text(
                            if (stages.all { it.isTransferredToCollaborator }) "Transferido" else "En curso/finalizado",
                            modifier = Modifier.padding(horizontal = 5.dp),
                            color = TextMuted, fontSize = 10.5.sp,
                        )
                    }
                } else {
                    // If any stage, transferred or not, needs a rectification, the action is
                    // labelled "Rectificar"; the same callback is called either way.
                    OpsRowAction(
                        if (stages.any { it.decaNeedsUpdate }) "Rectificar" else "Confirmar",
                        { onConfirmCircuit(stages) },
                    )
                }
                CircuitActionsMenu(
                    first,
                    expanded,
                    circuitReady,
                    { expandedTrips[service.tripGroupId] = !expanded },
                    { onSheet(first) },
                    { onQuote(first) },
                    {
                        // The busy flag is set and any earlier error is cleared before the call.
                        // finally resets the flag whether the call succeeds or throws. On an
                        // exception, invoicing keeps its previous value and only the message is
                        // stored.
                        invoiceScope.launch {
                            preparingInvoice.value = true
                            invoicePreparationError.value = null
                            try {
                                invoicing.value = prepareLinkedQuoteInvoice(first)
                            } catch (e: Exception) {
                                invoicePreparationError.value = e.message
                            } finally {
                                preparingInvoice.value = false
                            }
                        }
                    },
                    { deletingCircuit.value = stages },
                    onCollaboratorSheet?.let { generate -> { stages.firstOrNull()?.let(generate) } },
                )
            }
        }
        if (expanded) {
            stages.forEach { stage ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (stage.isTransferredToCollaborator) Color(0xFFF3E8FF) else Color(0xFFF8FAFC))
                        .clickable { editing.value = stage }
                        .padding(start = if (wide) 97.dp else 83.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // When several stages fall on the same date, the part after the last "-T"
                        // in the reference tells them apart. "ABC-T2" shows "registro 2", and a
                        // reference without "-T" shows "registro 1".
                        val sameDayCount = stages.count { it.date == stage.date }
                        Text(
                            "Día ${stage.tripDay}/${stage.tripTotalDays} · " +
                                "${localDate(stage.date)?.format(dateDisplay) ?: stage.date} · " +
                                "${stage.startTime}–${stage.endTime} · " +
                                (if (sameDayCount > 1) "registro " + stage.reference.substringAfterLast("-T", "1") else "jornada"),
                            color = BrandNavy, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "${stage.origin} → ${stage.destination} · ${stage.resourcesLabel}",
                            color = TextMuted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        ServiceDriverReminderAction(
                            stage,
                            serviceReminderBusy,
                            serviceReminderAvailableAt[stage.id] ?: 0L,
                            onRemindDriver,
                            true,
                        )
                    }
                    Text(stage.operationalStatusLabel, color = BrandBlue, fontSize = 10.5.sp)
                    Spacer(Modifier.width(8.dp))
                    OpsRowAction("Editar", { editing.value = stage })
                    onCollaboratorSheet?.let { generate ->
                        CollaboratorServiceMenu(stage, { generate(stage) })
                    }
                    // Finishing from the office needs backend support, and the stage must be
                    // confirmed or in progress.
                    if (data.officeFinishSupported &&
                        stage.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)
                    ) {
                        OpsRowAction("Finalizar", { finishing.value = stage })
                    }
                }
                HorizontalDivider(color = BorderSoft)
            }
        }
        HorizontalDivider(color = BorderSoft)
    } else {
        // Conflicts with the same detail text are counted once.
        val conflicts = PassengerOpsStore.conflicts(data, service).distinctBy { it.detail }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (service.isTransferredToCollaborator) Color(0xFFF3E8FF) else Color.White)
                .heightIn(min = 55.dp)
                .clickable {
                    // Transferred services open the collaborator sheet only when a callback is
                    // given. Otherwise they fall through to the vehicle-task, school or edit
                    // cases.
                    when {
                        service.isTransferredToCollaborator && onCollaboratorSheet != null -> onCollaboratorSheet(service)
                        service.isVehicleTask -> onOpenVehicleTasks()
                        isSchoolRoute(service) -> onOpenSchool()
                        else -> editing.value = service
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.width(if (wide) 97.dp else 83.dp).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(
                    localDate(service.date)?.format(dateDisplay) ?: service.date,
                    color = BrandNavy, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                Text(service.scheduleLabel, color = TextMuted, fontSize = 11.sp)
            }
            Column(Modifier.weight(1.6f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                Text(
                    service.reference.ifBlank { "#${service.id}" },
                    color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${service.origin} → ${service.destination}",
                    color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    service.clientName.ifBlank {
                        if (service.isVehicleTask) "Encargo interno · ${service.details}" else "Cliente pendiente"
                    },
                    color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (service.multiGroupId.isNotBlank()) {
                    TextButton(
                        onClick = { reviewingMultiGroup.value = service.multiGroupId },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("Grupo múltiple", color = BrandBlue, fontSize = 10.sp)
                    }
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                Text(
                    if (service.isTransferredToCollaborator) service.collaboratorName
                    else service.vehiclePlate.ifBlank { "Autocar pendiente" },
                    color = BrandNavy, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (!service.isTransferredToCollaborator) {
                    Text(
                        service.driverLabel,
                        color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Shown only in the wide layout, for a service with an assigned driver id that is
                // confirmed, in progress or completed. The "Conductor · " prefix is removed
                // because this column already refers to the driver.
                if (wide && service.driverMembershipId > 0L && service.status in setOf(
                        PassengerServiceStatus.CONFIRMED,
                        PassengerServiceStatus.IN_PROGRESS,
                        PassengerServiceStatus.COMPLETED,
                    )
                ) {
                    Text(
                        driverOperationalLabel(service).removePrefix("Conductor · "),
                        color = BrandBlue, fontSize = 10.sp,
                    )
                }
                ServiceDriverReminderAction(
                    service,
                    serviceReminderBusy,
                    serviceReminderAvailableAt[service.id] ?: 0L,
                    onRemindDriver,
                    true,
                )
            }
            Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                Text(
                    service.operationalStatusLabel,
                    color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                // Only the first matching case is shown. A taxi that already has a document falls
                // through to the later cases. Conflicts hide both the rectify and the
                // document-number labels, and the text turns red on conflicts or when a
                // rectification is needed.
                Text(
                    when {
                        service.isTransferredToCollaborator -> service.collaboratorName
                        service.isVehicleTask -> "Encargo · Sin DeCA"
                        isSchoolRoute(service) -> "Escolar · Sin DeCA"
                        isTaxiService(data, service) && service.decaDocumentId <= 0L -> "Taxi · Sin DeCA"
                        conflicts.isNotEmpty() -> "${conflicts.size} conflictos"
                        service.decaNeedsUpdate -> "DeCA rectificar"
                        service.decaDocumentId > 0L -> "DeCA #${service.decaDocumentId}"
                        service.status == PassengerServiceStatus.QUOTE -> "Sin reserva"
                        else -> "DeCA pendiente"
                    },
                    color = if (conflicts.isEmpty() && !service.decaNeedsUpdate) TextMuted else Color(0xFFB42318),
                    fontSize = 10.sp,
                    maxLines = if (confirmedWithoutDeca(service)) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When conflicts take the status slot above, this line still shows that the
                // document is pending. Taxis are excluded.
                if (confirmedWithoutDeca(service) && !isTaxiService(data, service) && conflicts.isNotEmpty()) {
                    Text("DeCA pendiente", color = Color(0xFF9A6700), fontSize = 10.sp, maxLines = 2)
                }
            }
            if (showPrice) {
                Column(Modifier.width(101.dp).padding(horizontal = 7.dp)) {
                    Text(money(service.salePrice), color = BrandNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(
                        money(service.margin),
                        color = if (service.margin < 0.0) Color(0xFFB42318) else Color(0xFF147A4B),
                        fontSize = 11.sp,
                    )
                }
            }
            Row(Modifier.width(270.dp), verticalAlignment = Alignment.CenterVertically) {
                // Vehicle tasks and school routes open their own screens instead of the generic
                // editor and menu.
                when {
                    service.isVehicleTask -> OpsRowAction("Ver encargo", onOpenVehicleTasks)
                    isSchoolRoute(service) -> {
                        OpsRowAction("Ruta escolar", onOpenSchool)
                        onCollaboratorSheet?.let { generate ->
                            CollaboratorServiceMenu(service, { generate(service) })
                        }
                    }
                    else -> {
                        OpsRowAction("Editar", { editing.value = service })
                        // Taxi services never offer this shortcut.
                        if (confirmedWithoutDeca(service) && !isTaxiService(data, service)) {
                            OpsRowAction("Generar DeCA ahora", { onDeca(service) })
                        }
                        ServiceActionsMenu(
                            service,
                            isTaxiService(data, service),
                            data.officeFinishSupported,
                            { onSheet(service) },
                            { onQuote(service) },
                            {
                                // Same sequence as the circuit menu, but for this single service.
                                invoiceScope.launch {
                                    preparingInvoice.value = true
                                    invoicePreparationError.value = null
                                    try {
                                        invoicing.value = prepareLinkedQuoteInvoice(service)
                                    } catch (e: Exception) {
                                        invoicePreparationError.value = e.message
                                    } finally {
                                        preparingInvoice.value = false
                                    }
                                }
                            },
                            { onDeca(service) },
                            { editing.value = service },
                            { finishing.value = service },
                            { deleting.value = service },
                            onCollaboratorSheet?.let { generate -> { generate(service) } },
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = BorderSoft)
    }
}
