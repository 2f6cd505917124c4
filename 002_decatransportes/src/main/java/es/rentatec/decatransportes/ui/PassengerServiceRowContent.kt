/*
 * Renders one row of a passenger-service list with Compose, either a single service or a multi-day
 * circuit whose stages arrive together. Header, route, client, schedule and resource text come
 * from first, while service picks the branch (circuit, vehicle task, school route or plain
 * service) and stages feeds the totals, conflict review and circuit actions. The row changes no
 * data itself: taps fill shared MutableState holders such as editing, invoicing or deleting, or
 * call the supplied callbacks, and the caller reacts to those. Whether a circuit's stage list is
 * open lives in expandedTrips, keyed by tripGroupId, so it survives recomposition.
 */
package es.rentatec.decatransportes.ui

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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.MutableState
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
import es.rentatec.decatransportes.util.PassengerOpsStore

/**
 * Holds every input the row needs, so the caller builds it and calls it like a composable
 * function. The totals at the bottom are summed over stages in every branch, not just circuits, so
 * the caller decides what a single service's figures cover.
 */
private class PassengerServiceRowContent(
    private val first: PassengerService,
    private val service: PassengerService,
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
    private val reviewingConflictIds: MutableState<List<Long>?>,
    private val onConfirmCircuit: (List<PassengerService>) -> Unit,
    private val onUnconfirmCircuit: (List<PassengerService>) -> Unit,
    private val onSheet: (PassengerService) -> Unit,
    private val onQuote: (PassengerService) -> Unit,
    private val data: PassengerOpsData,
    private val onDeca: (PassengerService) -> Unit,
    private val drivers: List<DriverAccess>,
    private val invoicing: MutableState<PassengerService?>,
    private val deletingCircuit: MutableState<List<PassengerService>?>,
    private val finishing: MutableState<PassengerService?>,
    private val deleting: MutableState<PassengerService?>,
) {
    /**
     * Being an operator invoke, an instance is rendered with a plain call such as rowContent().
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (service.isCircuitStage()) {
                        first.tripName.ifBlank { "Circuito" }
                    } else {
                        first.reference.ifBlank { "#${first.id}" }
                    },
                    modifier = Modifier.weight(1f),
                    color = brandBlueDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // For a circuit the pill counts distinct dates rather than stages, so three stages
                // on two dates read "Circuito · 2 jornadas", or "Presupuesto · 2 jornadas" when
                // allQuotes is set.
                ErpStatusPill(
                    if (service.isCircuitStage()) {
                        "${if (allQuotes) "Presupuesto" else "Circuito"} · ${stages.map { it.date }.distinct().size} jornadas"
                    } else {
                        service.status.label
                    },
                    tone = if (service.isCircuitStage()) "neutral" else statusTone(service.status),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "${first.origin} → ${first.destination}",
                modifier = Modifier.fillMaxWidth().clickable(
                    onClick = {
                        when {
                            // The circuit check comes first, so a circuit stage always opens the
                            // circuit editor with all stages, even if it also matches a later
                            // case. The action row below follows the same order.
                            service.isCircuitStage() -> editingCircuit.value = stages
                            service.isVehicleTask() -> onOpenVehicleTasks()
                            service.isSchoolRoute() -> onOpenSchool()
                            else -> editing.value = service
                        }
                    },
                ),
                color = brandNavy,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 21.sp,
            )
            Text(
                first.clientName.ifBlank {
                    // A blank client name on a vehicle task shows its details as an internal job;
                    // any other blank client shows a pending label.
                    if (first.isVehicleTask()) {
                        "Encargo interno · ${first.details}"
                    } else {
                        "Cliente pendiente"
                    }
                },
                color = textMuted,
                fontSize = 12.sp,
            )
            // The group button appears only for a non-blank multiGroupId and hands that id to the
            // caller through reviewingMultiGroup.
            if (service.multiGroupId.isNotBlank()) {
                TextButton(
                    onClick = { reviewingMultiGroup.value = service.multiGroupId },
                    content = { Text("Grupo ${service.multiGroupId}", fontSize = 12.sp) },
                )
            }
            Spacer(Modifier.height(8.dp))
            // localDate can give null, in which case the raw date string is shown unchanged.
            val date = first.date.localDate()
            // For circuits the day count is first.tripTotalDays, so it comes from the first stage
            // and can differ from the distinct-date count in the pill.
            Text(
                "${date?.format(dateDisplay) ?: first.date} · ${first.scheduleLabel}" +
                    if (service.isCircuitStage()) " · ${first.tripTotalDays} días" else "",
                color = brandInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                "${first.vehiclePlate.ifBlank { "Autocar pendiente" }} · " +
                    first.driverName.ifBlank { "Conductor pendiente" },
                color = textMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The driver label shows only for single services that have a driver (membership id
            // above zero) and are confirmed, in progress or completed.
            if (
                !service.isCircuitStage() &&
                first.driverMembershipId > 0L &&
                first.status in setOf(
                    PassengerServiceStatus.CONFIRMED,
                    PassengerServiceStatus.IN_PROGRESS,
                    PassengerServiceStatus.COMPLETED,
                )
            ) {
                Text(
                    driverOperationalLabel(first),
                    color = brandBlueDark,
                    fontSize = 12.sp,
                )
            }
            if (!service.isCircuitStage()) {
                // A service with no entry in serviceReminderAvailableAt passes 0L as its
                // availability time.
                ServiceDriverReminderAction(
                    service = first,
                    busy = serviceReminderBusy,
                    availableAtMillis = serviceReminderAvailableAt[first.id] ?: 0L,
                    onRemind = onRemindDriver,
                )
            }
            // Conflicts take priority: when there are any, the conflicts button replaces the DeCA
            // notice. With neither, a quote-only circuit gets a note that no resources are
            // reserved.
            if (conflicts > 0 || missingDeca > 0) {
                Spacer(Modifier.height(7.dp))
                if (conflicts > 0) {
                    // Review covers the ids of all stages, not only first, so a circuit's
                    // conflicts are checked across its whole trip.
                    TextButton(
                        onClick = { reviewingConflictIds.value = stages.map { it.id } },
                        modifier = Modifier.semantics { contentDescription = "Revisar conflictos del servicio ${first.id}" },
                        contentPadding = PaddingValues(0.dp),
                        content = { Text("$conflicts conflictos", color = Color(0xFFB42318), fontSize = 12.sp) },
                    )
                } else {
                    Text(
                        when {
                            // The need to rectify is checked before the circuit case, so a stage
                            // flagged for update shows that text instead of the missing-record
                            // count.
                            service.decaNeedsUpdate -> "DeCA pendiente de rectificar"
                            service.isCircuitStage() -> "$missingDeca registros sin DeCA actualizado"
                            else -> "DeCA pendiente"
                        },
                        color = if (conflicts > 0 || service.decaNeedsUpdate) {
                            Color(0xFFB42318)
                        } else {
                            textMuted
                        },
                        fontSize = 12.sp,
                    )
                }
            } else if (allQuotes) {
                Spacer(Modifier.height(7.dp))
                Text("Sin reserva de recursos", color = textMuted, fontSize = 12.sp)
            }
            // The conflicts button above hides the missing DeCA notice, so it is repeated here
            if (!service.isCircuitStage() && confirmedWithoutDeca(service) && conflicts > 0) {
                Text("DeCA pendiente", color = Color(0xFF9A6700), fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = borderSoft)
            Row(
                Modifier.fillMaxWidth().padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Sale and margin are summed over stages; margins of 120 and -200 give -80,
                    // which shows in the warning colour because the total is below zero.
                    Text(money(stages.sumOf { it.salePrice }), color = brandNavy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Margen ${money(stages.sumOf { it.margin })}",
                        color = if (stages.sumOf { it.margin } < 0) Color(0xFFB42318) else textMuted,
                        fontSize = 12.sp,
                    )
                }
                if (service.isCircuitStage()) {
                    // Circuits always get Editar, then at most one of Confirmar/Rectificar or
                    // Desconfirmar, then the overflow menu.
                    OpsRowAction("Editar", { editingCircuit.value = stages })
                    // A circuit is complete when every stage has an up-to-date DeCA and is confirmed or later
                    if (
                        !stages.all {
                            it.decaDocumentId > 0L &&
                                !it.decaNeedsUpdate &&
                                it.status in setOf(
                                    PassengerServiceStatus.CONFIRMED,
                                    PassengerServiceStatus.IN_PROGRESS,
                                    PassengerServiceStatus.COMPLETED,
                                )
                        }
                    ) {
                        // The label turns to Rectificar when any stage needs its DeCA updated;
                        // both labels call onConfirmCircuit with the full stage list.
                        OpsRowAction(
                            if (stages.any { it.decaNeedsUpdate }) "Rectificar" else "Confirmar",
                            { onConfirmCircuit(stages) },
                        )
                    } else if (stages.none { it.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED) }) {
                        // Reached only when every stage is already complete. Unconfirming is
                        // offered only while no stage has started or finished, so a running or
                        // completed circuit shows neither button.
                        OpsRowAction("Desconfirmar", { onUnconfirmCircuit(stages) })
                    }
                    // DeCA generation is allowed only if no stage is missing fields. Each stage's
                    // main and secondary drivers are looked up by membership id, and firstOrNull
                    // passes null when no driver matches. The toggle treats a missing key as
                    // closed, so the first tap stores true and the next stores false.
                    CircuitActionsMenu(
                        first = first,
                        expanded = expandedTrips[first.tripGroupId] == true,
                        canGenerateDeca = stages.all { stage ->
                            PassengerOpsStore.decaMissingFields(
                                stage,
                                drivers.firstOrNull { it.membershipId == stage.driverMembershipId },
                                drivers.firstOrNull { it.membershipId == stage.secondaryDriverMembershipId },
                            ).isEmpty()
                        },
                        onToggle = { expandedTrips[first.tripGroupId] = expandedTrips[first.tripGroupId] != true },
                        onOpenSheet = { onSheet(first) },
                        onQuote = { onQuote(first) },
                        onInvoice = { invoicing.value = first },
                        onDeleteCircuit = { deletingCircuit.value = stages },
                    )
                } else if (service.isVehicleTask()) {
                    // Vehicle tasks and school routes are managed on their own screens, so their
                    // rows only offer a shortcut there.
                    OpsRowAction("Ver encargo", onOpenVehicleTasks)
                } else if (service.isSchoolRoute()) {
                    OpsRowAction("Ruta escolar", onOpenSchool)
                } else {
                    OpsRowAction("Editar", { editing.value = service })
                    // The one-tap DeCA shortcut is shown for confirmed services without a DeCA,
                    // except taxi services; the menu below still gets onGenerateDeca either way.
                    if (confirmedWithoutDeca(service) && !data.isTaxiService(service)) {
                        OpsRowAction("Generar DeCA ahora", { onDeca(service) })
                    }
                    // Edit, finish and delete from the menu only fill state holders; the caller is
                    // expected to open the matching dialog.
                    ServiceActionsMenu(
                        service = service,
                        isTaxi = data.isTaxiService(service),
                        officeFinishSupported = data.officeFinishSupported,
                        onOpenSheet = { onSheet(service) },
                        onQuote = { onQuote(service) },
                        onInvoice = { invoicing.value = service },
                        onGenerateDeca = { onDeca(service) },
                        onEdit = { editing.value = service },
                        onFinish = { finishing.value = service },
                        onDelete = { deleting.value = service },
                    )
                }
            }
            // The expanded stage list renders only for circuits whose tripGroupId is marked true,
            // one block per stage in list order.
            if (service.isCircuitStage() && expandedTrips[first.tripGroupId] == true) {
                stages.forEach { stage ->
                    HorizontalDivider(color = borderSoft)
                    Column(Modifier.fillMaxWidth().padding(vertical = 9.dp)) {
                        Text(
                            "Día ${stage.tripDay} · ${stage.date.localDate()?.format(dateDisplay) ?: stage.date} · ${stage.startTime}",
                            color = brandBlueDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "${stage.origin} → ${stage.destination}",
                            color = brandNavy,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Each stage gets its own compact reminder, with availability looked up by
                        // that stage's id and 0L when it is absent.
                        ServiceDriverReminderAction(
                            service = stage,
                            busy = serviceReminderBusy,
                            availableAtMillis = serviceReminderAvailableAt[stage.id] ?: 0L,
                            onRemind = onRemindDriver,
                            compact = true,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stage.status.label, Modifier.weight(1f), color = textMuted, fontSize = 11.sp)
                            // Stage edits go through the single-service editor, not the circuit
                            // editor used by the header.
                            OpsRowAction("Editar", { editing.value = stage })
                            // Finalizar appears only when office finishing is supported and the
                            // stage is confirmed or in progress, so completed or unconfirmed
                            // stages cannot be finished from here.
                            if (
                                data.officeFinishSupported &&
                                stage.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)
                            ) {
                                OpsRowAction("Finalizar", { finishing.value = stage })
                            }
                        }
                    }
                }
            }
        }
    }
}
