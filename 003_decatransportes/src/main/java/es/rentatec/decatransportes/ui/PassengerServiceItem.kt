/*
 * Renders one passenger service card inside a lazy list. For a circuit stage it gathers every
 * stage that shares the trip group. From those stages it derives summary values: how many have
 * conflicts, how many lack an up-to-date deca document, and whether all of them are quotes. It
 * then picks a container color and passes everything to ServiceScheduleCard inside a bordered
 * Surface. The MutableState and SnapshotStateMap parameters belong to the caller and are only
 * forwarded here, so any change the card makes is visible to the caller.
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

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
fun LazyItemScope.PassengerServiceItem(
    item: PassengerService,
    data: PassengerOpsData,
    drivers: List<Driver>,
    onCollaboratorSheet: (PassengerService) -> Unit,
    onOpenVehicleTasks: () -> Unit,
    onOpenSchool: () -> Unit,
    serviceReminderBusy: Boolean,
    serviceReminderAvailableAt: Map<Long, Long>,
    onRemindDriver: (PassengerService) -> Unit,
    expandedTrips: SnapshotStateMap<String, Boolean>,
    editingCircuit: MutableState<String?>,
    editing: MutableState<PassengerService?>,
    reviewingMultiGroup: MutableState<String?>,
    reviewingConflictIds: MutableState<String?>,
    onConfirmCircuit: (PassengerService) -> Unit,
    onUnconfirmCircuit: (PassengerService) -> Unit,
    onSheet: (PassengerService) -> Unit,
    onQuote: (PassengerService) -> Unit,
    prepareLinkedQuoteInvoice: (PassengerService, PassengerService) -> Unit,
    invoiceScope: CoroutineScope,
    onDeca: (PassengerService) -> Unit,
    preparingInvoice: MutableState<Boolean>,
    invoicing: MutableState<Boolean>,
    invoicePreparationError: MutableState<String?>,
    deletingCircuit: MutableState<String?>,
    finishing: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
) {
    // A circuit stage shows every stage of its trip group, ordered by day, start time and id.
    val circuitServices = if (item.isCircuitStage) {
        // The item matches its own tripGroupId, so it is normally included. Two stages on the same
        // day at 09:00 and 08:00 come out with the 08:00 stage first; equal day and time fall back
        // to id.
        data.services
            .filter { it.tripGroupId == item.tripGroupId }
            .sortedWith(compareBy<PassengerService> { it.tripDay }.thenBy { it.startTime }.thenBy { it.id })
    } else {
        // Outside a circuit, each count below is either 0 or 1.
        listOf(item)
    }
    // The earliest stage, or the item itself if the filter found nothing, for example when the
    // item is not in data.services.
    val service = circuitServices.firstOrNull() ?: item
    // On an empty list, all returns true.
    val isQuoteCircuit = circuitServices.all { it.status == PassengerServiceStatus.QUOTE }
    // Counts stages with at least one conflict, not the total number of conflicts: three stages
    // where one has two conflicts gives 1.
    val conflictCount = circuitServices.count { PassengerOpsStore.conflicts(data, it).isNotEmpty() }
    val missingDecaCount = circuitServices.count {
        // && binds tighter than ||. The final clause therefore means decaNeedsUpdate, or a
        // non-quote stage with no document id. A confirmed stage with decaDocumentId 0 counts,
        // while a quote with id 0 counts only if decaNeedsUpdate is set.
        !it.isTransferredToCollaborator &&
            !it.isSchoolRoute() &&
            !it.isVehicleTask &&
            !isTaxiService(data, it) &&
            (it.decaNeedsUpdate || it.status != PassengerServiceStatus.QUOTE && it.decaDocumentId <= 0L)
    }

    // Services handed to a collaborator get a tinted card, except circuit stages.
    val cardContainerColor = if (item.isTransferredToCollaborator && !item.isCircuitStage) {
        Color(0xFFF3E8FF)
    } else {
        Color.White
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardContainerColor,
        border = BorderStroke(1.dp, borderSoft),
    ) {
        // first is the earliest stage and service is the item this row was built for; outside a
        // circuit both are the same object.
        ServiceScheduleCard(
            first = service,
            service = item,
            onCollaboratorSheet = onCollaboratorSheet,
            onOpenVehicleTasks = onOpenVehicleTasks,
            onOpenSchool = onOpenSchool,
            stages = circuitServices,
            serviceReminderBusy = serviceReminderBusy,
            serviceReminderAvailableAt = serviceReminderAvailableAt,
            onRemindDriver = onRemindDriver,
            conflicts = conflictCount,
            missingDeca = missingDecaCount,
            allQuotes = isQuoteCircuit,
            expandedTrips = expandedTrips,
            editingCircuit = editingCircuit,
            editing = editing,
            reviewingMultiGroup = reviewingMultiGroup,
            reviewingConflictIds = reviewingConflictIds,
            onConfirmCircuit = onConfirmCircuit,
            onUnconfirmCircuit = onUnconfirmCircuit,
            onSheet = onSheet,
            onQuote = onQuote,
            prepareLinkedQuoteInvoice = prepareLinkedQuoteInvoice,
            invoiceScope = invoiceScope,
            data = data,
            onDeca = onDeca,
            drivers = drivers,
            preparingInvoice = preparingInvoice,
            invoicing = invoicing,
            invoicePreparationError = invoicePreparationError,
            deletingCircuit = deletingCircuit,
            finishing = finishing,
            deleting = deleting,
        )
    }
}
