package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import es.rentatec.decatransportes.model.PassengerOpsData
import kotlinx.coroutines.CoroutineScope

/** Contenido de una fila de la lista de servicios de pasajeros. */
internal class PassengerServicesItemContent(
    private val items: List<PassengerScheduleItem>,
    private val data: PassengerOpsData,
    private val expandedTrips: SnapshotStateMap<String, Boolean>,
    private val onCollaboratorSheet: (String) -> Unit,
    private val onOpenVehicleTasks: () -> Unit,
    private val onOpenSchool: () -> Unit,
    private val wide: Boolean,
    private val showPrice: Boolean,
    private val reviewingConflictIds: MutableState<Set<String>>,
    private val onUnconfirmCircuit: (String) -> Unit,
    private val onConfirmCircuit: (String) -> Unit,
    private val onSheet: (PassengerServiceGroup) -> Unit,
    private val onQuote: (PassengerServiceGroup) -> Unit,
    private val prepareLinkedQuoteInvoice: (PassengerServiceGroup, (PassengerServiceGroup, String, String) -> Unit) -> Unit,
    private val invoiceScope: CoroutineScope,
    private val editingCircuit: MutableState<PassengerServiceGroup?>,
    private val drivers: List<DriverDistribution>,
    private val preparingInvoice: MutableState<PassengerServiceGroup?>,
    private val invoicing: MutableState<PassengerServiceGroup?>,
    private val invoicePreparationError: MutableState<Pair<PassengerServiceGroup, String>?>,
    private val deletingCircuit: MutableState<PassengerServiceGroup?>,
    private val editing: MutableState<DeliveryLine?>,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<String, Boolean>,
    private val onRemindDriver: (DeliveryLine) -> Unit,
    private val finishing: MutableState<DeliveryLine?>,
    private val reviewingMultiGroup: MutableState<PassengerServiceGroup?>,
    private val onDeca: (String) -> Unit,
    private val deleting: MutableState<DeliveryLine?>,
) {}
