package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import es.rentatec.decatransportes.model.PassengerOpsData

// Item content of the passenger services list, holding the state and callbacks
// captured from the screen that created it.
class PassengerServicesItemContent(
    private val items: List<PassengerServicesLoadItem>,
    private val data: PassengerOpsData,
    private val expandedTrips: SnapshotStateMap<String, Boolean>,
    private val onOpenVehicleTasks: () -> Unit,
    private val onOpenSchool: () -> Unit,
    private val wide: Boolean,
    private val showPrice: Boolean,
    private val reviewingConflictIdsDelegate: MutableState<Set<String>>,
    private val onUnconfirmCircuit: (CircuitBoard) -> Unit,
    private val onConfirmCircuit: (CircuitBoard) -> Unit,
    private val onSheet: (SheetState) -> Unit,
    private val onQuote: (DecaRequest) -> Unit,
    private val editingCircuitDelegate: MutableState<CircuitBoard?>,
    private val drivers: List<DecaDriver>,
    private val invoicingDelegate: MutableState<PassengerInvoiceDraft?>,
    private val deletingCircuitDelegate: MutableState<CircuitBoard?>,
    private val editingDelegate: MutableState<DecaRequest?>,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<String, Long>,
    private val onRemindDriver: (String) -> Unit,
    private val finishingDelegate: MutableState<PassengerServiceFinishDraft?>,
    private val reviewingMultiGroupDelegate: MutableState<PassengerMultiServiceGroup?>,
    private val onDeca: (DecaRequest) -> Unit,
    private val deletingDelegate: MutableState<DecaRequest?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
}
