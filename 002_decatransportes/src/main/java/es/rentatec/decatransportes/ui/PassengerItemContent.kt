/*
 * Produces the per-index item lambda for a lazy list of passenger services, drawing one white
 * rounded card per entry. For each index it casts the entry, gathers the service's trip group if
 * it is a circuit stage, and derives summary counts across that group. It then hands the counts,
 * the caller's callbacks and the shared MutableState holders to PassengerServiceCard; this code
 * only passes those holders on and never writes them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.PassengerOpsStore

/**
 * Every entry in items must be a PassengerService, or the cast below throws ClassCastException.
 * The lambda indexes items directly, so each index must be in range.
 */
internal fun passengerItemContent(
    items: List<Any?>,
    data: PassengerOpsData,
    onOpenVehicleTasks: () -> Unit,
    onOpenSchool: () -> Unit,
    serviceReminderBusy: Boolean,
    serviceReminderAvailableAt: Map<Long, Long>,
    onRemindDriver: (PassengerService) -> Unit,
    expandedTrips: SnapshotStateMap<Long, Boolean>,
    editingCircuitState: MutableState<List<PassengerService>?>,
    editingState: MutableState<PassengerService?>,
    reviewingMultiGroupState: MutableState<List<PassengerService>?>,
    reviewingConflictIdsState: MutableState<List<Long>?>,
    onConfirmCircuit: (PassengerService) -> Unit,
    onUnconfirmCircuit: (PassengerService) -> Unit,
    onSheet: (PassengerService) -> Unit,
    onQuote: (PassengerService) -> Unit,
    onDeca: (PassengerService) -> Unit,
    drivers: List<Any>,
    invoicingState: MutableState<PassengerService?>,
    deletingCircuitState: MutableState<List<PassengerService>?>,
    finishingState: MutableState<PassengerService?>,
    deletingState: MutableState<PassengerService?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val service = items[index] as PassengerService
    val tripGroup = if (service.isCircuitStage()) {
        // Gathers every service in data sharing this tripGroupId, ordered by tripDay, then
        // tripOrder, then start time: (day 2, order 1), (day 1, order 2) and (day 1, order 1) sort
        // as day1/1, day1/2, day2/1. If data.services lacks the service, the group is empty, so
        // primaryService falls back to it and isCircuitQuote is true.
        data.services
            .filter { it.tripGroupId == service.tripGroupId }
            .sortedWith(compareBy<PassengerService> { it.tripDay }.thenBy { it.tripOrder }.thenBy { it.startDateTime() })
    } else {
        // A non-circuit service forms a group of one, so the counts cover only it.
        listOf(service)
    }
    val primaryService = tripGroup.firstOrNull() ?: service
    val isCircuitQuote = tripGroup.all { it.status == PassengerServiceStatus.QUOTE }
    val conflictCount = tripGroup.count { PassengerOpsStore.conflicts(data, it).isNotEmpty() }
    val decaPendingCount = tripGroup.count {
        // School routes, vehicle tasks and taxi services never count. Because && binds tighter
        // than ||, any other service counts if decaNeedsUpdate is set; without that flag, it
        // counts only when it is out of QUOTE status with a decaDocumentId of 0 or less.
        !it.isSchoolRoute() && !it.isVehicleTask() && !isTaxiService(data, it) &&
            (it.decaNeedsUpdate || it.status != PassengerServiceStatus.QUOTE && it.decaDocumentId <= 0L)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, borderSoft)
    ) {
        // Receives both the group's first service and this row's service; they differ when this
        // row is a later circuit stage.
        PassengerServiceCard(
            primaryService = primaryService,
            currentService = service,
            onOpenVehicleTasks = onOpenVehicleTasks,
            onOpenSchool = onOpenSchool,
            tripGroup = tripGroup,
            reminderBusy = serviceReminderBusy,
            reminderAvailableAt = serviceReminderAvailableAt,
            onRemindDriver = onRemindDriver,
            conflictCount = conflictCount,
            decaPendingCount = decaPendingCount,
            pendingGroupDecision = isCircuitQuote,
            expandedTrips = expandedTrips,
            editingCircuitState = editingCircuitState,
            editingState = editingState,
            reviewingMultiGroupState = reviewingMultiGroupState,
            reviewingConflictIdsState = reviewingConflictIdsState,
            onConfirmCircuit = onConfirmCircuit,
            onUnconfirmCircuit = onUnconfirmCircuit,
            onSheet = onSheet,
            onQuote = onQuote,
            data = data,
            onDeca = onDeca,
            drivers = drivers,
            invoicingState = invoicingState,
            deletingCircuitState = deletingCircuitState,
            finishingState = finishingState,
            deletingState = deletingState
        )
    }
}
