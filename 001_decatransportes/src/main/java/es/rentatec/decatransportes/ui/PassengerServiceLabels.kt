package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.isSchoolRoute
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// What the rows of the services list show of a service, and their action menus.

internal val dateDisplay: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

internal fun localDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.trim()) }.getOrNull()

internal fun money(value: Double): String = String.format(Locale("es", "ES"), "%,.2f €", value)

internal val PassengerService.resourcesLabel: String
    get() = "${vehiclePlate.ifBlank { "Autocar pendiente" }} · $driverLabel"

internal val PassengerService.operationalStatusLabel: String
    get() = when {
        officeFinished -> "Finalizado en oficina"
        status == PassengerServiceStatus.CONFIRMED && driverStartedAt.isNotBlank() -> "Iniciado"
        else -> when (status) {
            PassengerServiceStatus.QUOTE -> "Presupuesto"
            PassengerServiceStatus.PLANNED -> "Planificado"
            PassengerServiceStatus.CONFIRMED -> "Confirmado"
            PassengerServiceStatus.IN_PROGRESS -> "En curso"
            PassengerServiceStatus.COMPLETED -> "Finalizado"
            PassengerServiceStatus.CANCELLED -> "Cancelado"
        }
    }

/** What the driver app reports of the service, prefixed "Conductor · ". */
internal fun driverOperationalLabel(service: PassengerService): String = "Conductor · " + when {
    service.driverFinishedAt.isNotBlank() -> "finalizado"
    service.driverStartedAt.isNotBlank() -> "iniciado"
    service.driverSeenAt.isNotBlank() -> "visto"
    else -> "sin leer"
}

/** A service whose plate belongs to a taxi of the fleet. */
internal fun isTaxiService(data: PassengerOpsData, service: PassengerService): Boolean =
    service.vehiclePlate.isNotBlank() &&
        data.vehicles.any { it.isTaxi && it.plate.equals(service.vehiclePlate, ignoreCase = true) }

/** A confirmed service left with its DeCA pending. */
internal fun confirmedWithoutDeca(service: PassengerService): Boolean =
    service.status == PassengerServiceStatus.CONFIRMED && service.decaDocumentId <= 0L &&
        !service.isVehicleTask && !service.isSchoolRoute() && !service.isTransferredToCollaborator

/** The drivers a service's notices go to: its driver, and the second one with team driving. */
internal fun serviceDriverIds(service: PassengerService): Set<Long> = buildSet {
    if (!service.isTransferredToCollaborator) {
        if (service.driverMembershipId > 0L) add(service.driverMembershipId)
        if (service.teamDriving && service.driverMembershipId > 0L && service.secondaryDriverMembershipId > 0L) {
            add(service.secondaryDriverMembershipId)
        }
    }
}

/** What notifySavedServiceAssignment did with the driver's notice. */
internal enum class SavedServiceNotice { NOT_NEEDED, NO_DRIVER, CONTEXT_CHANGED, DELIVERED, UNDELIVERED, FAILED }

@Composable
private fun RowMenu(label: String, items: List<Pair<String, (() -> Unit)?>>) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }, Modifier.semantics { contentDescription = label }) { Icon(Icons.Filled.MoreVert, null) }
        DropdownMenu(open, { open = false }) {
            items.forEach { (text, action) ->
                if (action != null) DropdownMenuItem({ Text(text) }, { open = false; action() })
            }
        }
    }
}

@Composable
internal fun CircuitActionsMenu(
    first: PassengerService,
    expanded: Boolean,
    ready: Boolean,
    onToggle: () -> Unit,
    onSheet: () -> Unit,
    onQuote: () -> Unit,
    onInvoice: () -> Unit,
    onDelete: () -> Unit,
    onCollaborator: (() -> Unit)?,
) = RowMenu(
    "Acciones de ${first.tripName.ifBlank { first.reference }}",
    listOf(
        (if (expanded) "Ocultar jornadas" else "Ver jornadas") to onToggle,
        "Parte de trabajo" to onSheet.takeIf { ready },
        "Presupuesto PDF" to onQuote,
        "Facturar" to onInvoice,
        "Transferir a colaborador" to onCollaborator,
        "Eliminar circuito" to onDelete,
    ),
)

@Composable
internal fun ServiceActionsMenu(
    service: PassengerService,
    taxi: Boolean,
    officeFinishSupported: Boolean,
    onSheet: () -> Unit,
    onQuote: () -> Unit,
    onInvoice: () -> Unit,
    onDeca: () -> Unit,
    onEdit: () -> Unit,
    onFinish: () -> Unit,
    onDelete: () -> Unit,
    onCollaborator: (() -> Unit)?,
) {
    val active = service.status in setOf(PassengerServiceStatus.CONFIRMED, PassengerServiceStatus.IN_PROGRESS)
    RowMenu(
        "Acciones de ${service.reference.ifBlank { "servicio ${service.id}" }}",
        listOf(
            "Editar" to onEdit,
            "Parte de trabajo" to onSheet,
            "Presupuesto PDF" to onQuote,
            "Facturar" to onInvoice,
            "Generar DeCA" to onDeca.takeIf { !taxi && service.decaDocumentId <= 0L && service.status == PassengerServiceStatus.CONFIRMED },
            "Finalizar desde oficina" to onFinish.takeIf { officeFinishSupported && active },
            "Transferir a colaborador" to onCollaborator,
            "Eliminar" to onDelete,
        ),
    )
}

/** A new unsaved copy of a service for the editor: same route, client and resources, no DeCA, no history. */
internal fun duplicateService(service: PassengerService): PassengerService = PassengerService(
    id = 0L,
    status = PassengerServiceStatus.PLANNED,
    date = service.date, startTime = service.startTime, endTime = service.endTime,
    clientId = service.clientId, clientName = service.clientName, clientTaxId = service.clientTaxId,
    contactName = service.contactName, contactPhone = service.contactPhone,
    origin = service.origin, destination = service.destination, passengers = service.passengers,
    serviceType = service.serviceType, details = service.details, intermediateStops = service.intermediateStops,
    vehiclePlate = service.vehiclePlate, driverMembershipId = service.driverMembershipId, driverName = service.driverName,
    teamDriving = service.teamDriving, secondaryDriverMembershipId = service.secondaryDriverMembershipId,
    secondaryDriverName = service.secondaryDriverName, salePrice = service.salePrice, estimatedKm = service.estimatedKm,
    fuelCost = service.fuelCost, tollCost = service.tollCost, parkingCost = service.parkingCost,
    driverCost = service.driverCost, otherCost = service.otherCost, notes = service.notes,
    collectCash = service.collectCash, loadingPlace = service.loadingPlace,
    loadingLatitude = service.loadingLatitude, loadingLongitude = service.loadingLongitude,
)

/** Whether the Canarias details fit the service's date (and its rectification), as the sheet needs. */
internal fun serviceCanariasValidationError(service: PassengerService, canarias: CanariasDetails): String? =
    canarias.validationError(service.date, isRevision = service.decaNeedsUpdate)
