/*
 * Draws one row of the passenger-operations list in Compose, either for a single service or for a
 * whole circuit whose stages come in `stages`, with `first` supplying the header fields. The class
 * changes no service itself. It writes the chosen service or stage list into the caller's
 * MutableState holders (editing, editingCircuit, finishing, deleting, deletingCircuit and the
 * reviewing states), or it calls the callbacks passed in, and the owning screen reacts to those.
 * Circuit rows show totals, confirmation actions and a stage list that expands per tripGroupId in
 * expandedTrips. Invoice preparation runs in invoiceScope and reports through preparingInvoice,
 * invoicing and invoicePreparationError.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every value and holder comes from the constructor, and invoke checks
 * service.isCircuitStage again at each branch to choose between the circuit layout and the
 * single-service layout.
 */
internal class PassengerServiceRowContent(
    private val first: PassengerService,
    private val service: PassengerService,
    private val onCollaboratorSheet: ((List<PassengerService>) -> Unit)?,
    private val onOpenVehicleTasks: () -> Unit,
    private val onOpenSchool: () -> Unit,
    private val stages: List<PassengerService>,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<Long, Long>,
    private val onRemindDriver: (PassengerService) -> Unit,
    private val conflicts: Int,
    private val missingDeca: Int,
    private val allQuotes: Boolean,
    private val expandedTrips: SnapshotStateMap<Long, Boolean>,
    private val editingCircuit: MutableState<List<PassengerService>>,
    private val editing: MutableState<PassengerService?>,
    private val reviewingMultiGroup: MutableState<String?>,
    private val reviewingConflictIds: MutableState<List<Long>>,
    private val onConfirmCircuit: (List<PassengerService>) -> Unit,
    private val onUnconfirmCircuit: (List<PassengerService>) -> Unit,
    private val onSheet: (PassengerService) -> Unit,
    private val onQuote: (PassengerService) -> Unit,
    private val prepareLinkedQuoteInvoice: suspend (PassengerService) -> Boolean,
    private val invoiceScope: kotlinx.coroutines.CoroutineScope,
    private val data: PassengerOpsData,
    private val onDeca: (PassengerService) -> Unit,
    private val drivers: List<DriverAccess>,
    private val preparingInvoice: MutableState<Boolean>,
    private val invoicing: MutableState<PassengerService?>,
    private val invoicePreparationError: MutableState<String?>,
    private val deletingCircuit: MutableState<List<PassengerService>?>,
    private val finishing: MutableState<PassengerService?>,
    private val deleting: MutableState<PassengerService?>
) {
    // Runs again on every recomposition, so each click lambda is wrapped in remember and keyed on
    // the values it captures; it is rebuilt only when one of those keys changes.
    @Composable
    operator fun invoke() {
        // A circuit row is titled by the trip name, or "Circuito" when the name is blank. A single
        // row uses the reference, or falls back to the id, so a blank reference with id 42 shows
        // "#42".
        val title = if (service.isCircuitStage) {
            first.tripName.ifBlank { "Circuito" }
        } else {
            first.reference.ifBlank { "#${first.id}" }
        }
        val statusLabel = if (service.isCircuitStage) {
            val kind = if (allQuotes) "Presupuesto" else "Circuito"
            // Counts distinct dates rather than stages: three stages where two share a day give
            // "Circuito · 2 jornadas", or "Presupuesto · 2 jornadas" when allQuotes is set.
            val projectDays = stages.map { it.date }.distinct().size
            "$kind · $projectDays jornadas"
        } else {
            service.operationalStatusLabel
        }
        // Circuits always use the neutral tone because their stages may be in different statuses;
        // single rows map their own status through statusTone.
        val tone = if (service.isCircuitStage) {
            "neutral"
        } else {
            statusTone(service.status)
        }

        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    color = brandBlueDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                ErpStatusPill(statusLabel, tone)
            }
            Spacer(Modifier.height(8.dp))
            // Tapping the route opens the matching editor or screen for this row
            val openContract: () -> Unit = remember(
                service,
                onCollaboratorSheet,
                onOpenVehicleTasks,
                onOpenSchool,
                stages
            ) {
                {
                    // The branches are checked in order, so a service transferred to a
                    // collaborator opens the collaborator sheet even when it is also a circuit
                    // stage or school route. This happens only when onCollaboratorSheet is
                    // non-null; otherwise the later branches decide. A transferred circuit passes
                    // every stage, while other services pass a one-item list.
                    when {
                        service.isTransferredToCollaborator && onCollaboratorSheet != null ->
                            onCollaboratorSheet.invoke(if (service.isCircuitStage) stages else listOf(service))
                        // Opening a circuit or an ordinary service only sets the caller's state
                        // holder; the owning screen shows the editor when it sees the new value.
                        service.isCircuitStage -> editingCircuit.value = stages
                        service.isVehicleTask -> onOpenVehicleTasks()
                        isSchoolRoute(service) -> onOpenSchool()
                        else -> editing.value = service
                    }
                }
            }
            Text(
                "${first.origin} → ${first.destination}",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = brandNavy,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 21.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openContract)
            )
            // Shows the client name when present; an internal vehicle task with no client shows
            // its details instead, and anything else shows a pending-client placeholder.
            Text(
                when {
                    first.clientName.isNotBlank() -> first.clientName
                    first.isVehicleTask -> "Encargo interno · ${first.details}"
                    else -> "Cliente pendiente"
                },
                fontSize = 12.sp,
                color = textMuted
            )
            // The group button appears only for services with a non-blank multiGroupId. Tapping it
            // stores that id so the caller can open the group review.
            if (service.multiGroupId.isNotBlank()) {
                val reviewMultiGroup: () -> Unit = remember(service) {
                    { reviewingMultiGroup.value = service.multiGroupId }
                }
                TextButton(onClick = reviewMultiGroup) {
                    Text("Grupo ${service.multiGroupId}", fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // If localDate yields null, the raw date string is shown instead of the formatted one.
            // Circuits also append the trip's total day count.
            Text(
                "${
                    localDate(first.date)?.format(dateDisplay) ?: first.date
                } · ${first.scheduleLabel}${if (service.isCircuitStage) " · ${first.tripTotalDays} días" else ""}",
                color = brandInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // For circuits, the row counts distinct resources across all stages. Blank plates are
            // dropped first, so plates "A", "A" and "" count as one vehicle. Drivers come from
            // CircuitRelayPlanning.driverIds for each stage and are deduplicated across stages.
            val resources = if (service.isCircuitStage) {
                val vehicleCount = stages.map { it.vehiclePlate }.filter { it.isNotBlank() }.distinct().size
                val driverCount = stages.flatMap { CircuitRelayPlanning.driverIds(it) }.distinct().size
                "$vehicleCount vehículos · $driverCount conductores · ${stages.size} tramos"
            } else {
                first.resourcesLabel
            }
            Text(
                resources,
                color = textMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The driver line appears only for single services that have an assigned driver
            // (membership id above zero) and are confirmed, in progress or completed.
            if (!service.isCircuitStage && first.driverMembershipId > 0L && first.status in setOf(
                    PassengerServiceStatus.CONFIRMED,
                    PassengerServiceStatus.IN_PROGRESS,
                    PassengerServiceStatus.COMPLETED
                )
            ) {
                Text(
                    driverOperationalLabel(first),
                    color = brandBlueDark,
                    fontSize = 12.sp
                )
            }
            if (!service.isCircuitStage) {
                // When the map has no entry for this service, the availability time is taken as
                // 0L.
                ServiceDriverReminderAction(
                    first,
                    serviceReminderBusy,
                    serviceReminderAvailableAt[first.id] ?: 0L,
                    onRemindDriver
                )
            }
            // Conflicts take priority over the DeCA notice: when both counts are non-zero, only
            // the conflicts button is drawn here. A quote-only row with neither problem says
            // resources are not reserved instead.
            if (conflicts > 0 || missingDeca > 0) {
                Spacer(Modifier.height(7.dp))
                if (conflicts > 0) {
                    // Sends every stage id for review, not only the ones in conflict, so the
                    // review screen gets the whole circuit or service.
                    val openConflicts: () -> Unit = remember(stages) {
                        { reviewingConflictIds.value = stages.map { it.id } }
                    }
                    TextButton(
                        onClick = openConflicts,
                        modifier = Modifier.semantics {
                            contentDescription = "Conflictos del servicio ${first.id}"
                        },
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text("$conflicts conflictos", fontSize = 12.sp)
                    }
                } else {
                    // Reached only when conflicts is zero and missingDeca is positive. A pending
                    // rectification wins over the other texts, and circuits report how many
                    // records lack an updated DeCA. Red is used only when rectification is needed.
                    Text(
                        if (service.decaNeedsUpdate) {
                            "DeCA pendiente de rectificar"
                        } else if (service.isCircuitStage) {
                            "$missingDeca registros sin DeCA actualizado"
                        } else "DeCA pendiente",
                        color = if (conflicts > 0 || service.decaNeedsUpdate) {
                            Color(0xFFB42318)
                        } else textMuted,
                        fontSize = 12.sp
                    )
                }
            } else if (allQuotes) {
                Spacer(Modifier.height(7.dp))
                Text("Sin reserva de recursos", color = textMuted, fontSize = 12.sp)
            }
            // Because the conflicts button takes the place of the DeCA text above, this amber line
            // brings the DeCA notice back for a confirmed single service that lacks one while it
            // also has conflicts.
            if (!service.isCircuitStage && confirmedWithoutDeca(service) && conflicts > 0) {
                Text(
                    "DeCA pendiente",
                    color = Color(0xFF9A6700),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = borderSoft)
            Row(
                Modifier.fillMaxWidth().padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Price and margin are summed over stages, so a circuit row shows totals for
                    // the whole trip.
                    Text(
                        money(stages.sumOf { it.salePrice }),
                        color = brandNavy,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The margin turns red when the summed margin is negative; stage margins of
                    // 100 and -150 total -50 and show red.
                    Text(
                        "Margen ${money(stages.sumOf { it.margin })}",
                        color = if (stages.sumOf { it.margin } < 0.0) {
                            Color(0xFFB42318)
                        } else textMuted,
                        fontSize = 12.sp
                    )
                }
                if (service.isCircuitStage) {
                    val edit: () -> Unit = remember(stages) { { editingCircuit.value = stages } }
                    OpsRowAction("Editar", edit)
                    // Stages handed to a collaborator are skipped. Each remaining stage needs a
                    // DeCA document id, no pending update, and a status of confirmed, in progress
                    // or completed. If every stage is transferred, the filtered list is empty and
                    // all() returns true.
                    val allConfirmed = stages.filterNot { it.isTransferredToCollaborator }.all {
                        it.decaDocumentId > 0L &&
                            !it.decaNeedsUpdate &&
                            it.status in setOf(
                            PassengerServiceStatus.CONFIRMED,
                            PassengerServiceStatus.IN_PROGRESS,
                            PassengerServiceStatus.COMPLETED
                        )
                    }
                    if (!allConfirmed) {
                        // This checks every stage, transferred ones included, so any pending
                        // update changes the button to "Rectificar".
                        val label = if (stages.any { it.decaNeedsUpdate }) {
                            "Rectificar"
                        } else {
                            "Confirmar"
                        }
                        val confirm: () -> Unit = remember(onConfirmCircuit, stages) {
                            { onConfirmCircuit(stages) }
                        }
                        OpsRowAction(label, confirm)
                    } else if (stages.any { !it.isTransferredToCollaborator }) {
                        // Unconfirming is offered only while no stage has started or finished;
                        // once any stage is in progress or completed, the button is hidden.
                        val active = stages.any {
                            it.status in setOf(
                                PassengerServiceStatus.IN_PROGRESS,
                                PassengerServiceStatus.COMPLETED
                            )
                        }
                        if (!active) {
                            val unconfirm: () -> Unit = remember(onUnconfirmCircuit, stages) {
                                { onUnconfirmCircuit(stages) }
                            }
                            OpsRowAction("Desconfirmar", unconfirm)
                        }
                    }
                    // A trip with no entry in the map counts as collapsed.
                    val expanded = expandedTrips[first.tripGroupId] == true
                    // Each non-transferred stage looks up its primary and secondary drivers by
                    // membership id; a missing match is passed as null. The circuit counts as
                    // ready only when decaMissingFields returns an empty list for every stage, and
                    // an empty stage list also counts as ready.
                    val decaReady = stages.filterNot { it.isTransferredToCollaborator }.all { item ->
                        val driver = drivers.firstOrNull { it.membershipId == item.driverMembershipId }
                        val secondary = drivers.firstOrNull {
                            it.membershipId == item.secondaryDriverMembershipId
                        }
                        PassengerOpsStore.decaMissingFields(
                            item,
                            driver,
                            secondary
                        ).isEmpty()
                    }
                    // Flips the expanded flag, so an absent entry becomes true on the first tap.
                    // It is keyed on first only, because first.tripGroupId is the map key.
                    val toggleTrip: () -> Unit = remember(first) {
                        { expandedTrips[first.tripGroupId] = expandedTrips[first.tripGroupId] != true }
                    }
                    val showSheet: () -> Unit = remember(onSheet, first) { { onSheet(first) } }
                    val showQuote: () -> Unit = remember(onQuote, first) { { onQuote(first) } }
                    val generateInvoice: () -> Unit = remember(prepareLinkedQuoteInvoice, invoiceScope, first) {
                        {
                            // Marks the work as in progress and clears the previous error before
                            // the suspend call. invoicing is set only when preparation returns
                            // true. An exception's message, which may be null, goes to
                            // invoicePreparationError. The finally block always resets
                            // preparingInvoice, whether the call succeeds, returns false or
                            // throws.
                            invoiceScope.launch {
                                preparingInvoice.value = true
                                invoicePreparationError.value = null
                                try {
                                    if (prepareLinkedQuoteInvoice(first)) invoicing.value = first
                                } catch (error: Exception) {
                                    invoicePreparationError.value = error.message
                                } finally {
                                    preparingInvoice.value = false
                                }
                            }
                        }
                    }
                    val deleteTrip: () -> Unit = remember(stages) {
                        { deletingCircuit.value = stages }
                    }
                    // Stays null when there is no collaborator callback, and the menu receives
                    // that null.
                    val assignCollaborator = onCollaboratorSheet?.let { assign ->
                        remember(assign, stages) { { assign(stages) } }
                    }
                    CircuitActionsMenu(
                        first,
                        expanded,
                        decaReady,
                        toggleTrip,
                        showSheet,
                        showQuote,
                        generateInvoice,
                        deleteTrip,
                        assignCollaborator
                    )
                } else if (service.isVehicleTask) {
                    // Vehicle tasks and school routes open their own screens instead of the
                    // service editor.
                    OpsRowAction("Ver encargo", onOpenVehicleTasks)
                } else if (isSchoolRoute(service)) {
                    OpsRowAction("Ruta escolar", onOpenSchool)
                    // The collaborator menu for a school route appears only when a collaborator
                    // callback exists, and it delegates just this one service.
                    onCollaboratorSheet?.let { assign ->
                        val startDelegation: () -> Unit = remember(assign, service) {
                            { assign(listOf(service)) }
                        }
                        CollaboratorServiceMenu(service, startDelegation)
                    }
                } else {
                    val edit: () -> Unit = remember(service) { { editing.value = service } }
                    OpsRowAction("Editar", edit)
                    // The direct DeCA button is offered only for confirmed services without a DeCA
                    // that are not taxi services, as judged by isTaxiService against data.
                    if (confirmedWithoutDeca(service) && !isTaxiService(data, service)) {
                        val makeDeca: () -> Unit = remember(onDeca, service) { { onDeca(service) } }
                        OpsRowAction("Generar DeCA ahora", makeDeca)
                    }
                    // The taxi flag and officeFinishSupported are passed to the menu rather than
                    // checked here, so ServiceActionsMenu decides which entries to show.
                    val taxiService = isTaxiService(data, service)
                    val finishSupported = data.officeFinishSupported
                    val showSheet: () -> Unit = remember(onSheet, service) { { onSheet(service) } }
                    val showQuote: () -> Unit = remember(onQuote, service) { { onQuote(service) } }
                    val generateInvoice: () -> Unit = remember(prepareLinkedQuoteInvoice, invoiceScope, service) {
                        {
                            // This follows the same invoice flow as the circuit branch, except
                            // that the single service, not first, is prepared and stored in
                            // invoicing.
                            invoiceScope.launch {
                                preparingInvoice.value = true
                                invoicePreparationError.value = null
                                try {
                                    if (prepareLinkedQuoteInvoice(service)) invoicing.value = service
                                } catch (error: Exception) {
                                    invoicePreparationError.value = error.message
                                } finally {
                                    preparingInvoice.value = false
                                }
                            }
                        }
                    }
                    val makeDeca: () -> Unit = remember(onDeca, service) { { onDeca(service) } }
                    val editContract: () -> Unit = remember(service) { { editing.value = service } }
                    val finish: () -> Unit = remember(service) { { finishing.value = service } }
                    // Delete and finish only store the service in the caller's holder;
                    // confirmation and the actual change are left to the owning screen.
                    val delete: () -> Unit = remember(service) { { deleting.value = service } }
                    val assignCollaborator = onCollaboratorSheet?.let { assign ->
                        remember(assign, service) { { assign(listOf(service)) } }
                    }
                    ServiceActionsMenu(
                        service,
                        taxiService,
                        finishSupported,
                        showSheet,
                        showQuote,
                        generateInvoice,
                        makeDeca,
                        editContract,
                        finish,
                        delete,
                        assignCollaborator
                    )
                }
            }
            // The stage list is drawn below the row only for circuits whose trip is expanded in
            // expandedTrips, one block per stage in list order.
            if (service.isCircuitStage && expandedTrips[first.tripGroupId] == true) {
                stages.forEach { item ->
                    HorizontalDivider(color = borderSoft)
                    // Stages transferred to a collaborator get a tinted background so they stand
                    // out from the stages run in-house.
                    Column(
                        Modifier.fillMaxWidth()
                            .background(
                                if (item.isTransferredToCollaborator) {
                                    Color(0xFFF3E8FF)
                                } else Color.Transparent
                            )
                            .padding(vertical = 9.dp)
                    ) {
                        Text(
                            "Día ${item.tripDay} · ${
                                localDate(item.date)?.format(dateDisplay) ?: item.date
                            } · ${item.startTime}",
                            color = brandBlueDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The arrival text comes from CircuitRelayPlanning.arrivalLabel for each
                        // stage; the block is limited to three lines, with an ellipsis after that.
                        Text(
                            "${item.origin} → ${item.destination} · ${item.resourcesLabel}\nLlegada: ${
                                CircuitRelayPlanning.arrivalLabel(item)
                            }",
                            color = brandNavy,
                            fontSize = 12.sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Each stage has its own reminder action with its own availability time,
                        // again 0L when absent, plus a trailing true argument that the
                        // single-service call omits.
                        ServiceDriverReminderAction(
                            item,
                            serviceReminderBusy,
                            serviceReminderAvailableAt[item.id] ?: 0L,
                            onRemindDriver,
                            true
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                item.operationalStatusLabel,
                                color = textMuted,
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f)
                            )
                            // Editing a stage opens the ordinary service editor for that one
                            // stage, not the circuit editor.
                            val editStage: () -> Unit = remember(item) { { editing.value = item } }
                            OpsRowAction("Editar", editStage)
                            onCollaboratorSheet?.let { assign ->
                                val startDelegation: () -> Unit = remember(assign, item) {
                                    { assign(listOf(item)) }
                                }
                                CollaboratorServiceMenu(item, startDelegation)
                            }
                            // Finishing a stage needs office finish support and a confirmed or
                            // in-progress stage; completed stages get no finish button.
                            if (data.officeFinishSupported &&
                                item.status in setOf(
                                    PassengerServiceStatus.CONFIRMED,
                                    PassengerServiceStatus.IN_PROGRESS
                                )
                            ) {
                                val finishStage: () -> Unit = remember(item) { { finishing.value = item } }
                                OpsRowAction("Finalizar", finishStage)
                            }
                        }
                    }
                }
            }
        }
    }
}
