package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.PassengerOpsStore

// Puts the previous version of the candidate client back, unless the confirmed data already holds it
// or the current data was changed by someone else in the meantime.
fun rollbackUnconfirmedClient(
    current: PassengerOpsData,
    previous: PassengerOpsData,
    submitted: PassengerOpsData,
    candidate: PassengerClient,
    confirmed: PassengerOpsData?
): PassengerOpsData {
    // The confirmed data already holds the candidate, so there is nothing to undo.
    if (confirmed?.clients?.any { it == candidate } == true) return current
    // The current data is unchanged since submission, so the whole previous snapshot is restored.
    if (current == submitted) return previous
    val currentCandidate = current.clients.firstOrNull { it.id == candidate.id }
    // The client was changed or removed after submission, so the newer state is kept.
    if (currentCandidate != candidate) return current
    val oldClient = previous.clients.firstOrNull { it.id == candidate.id }
    // A candidate with no previous version is dropped; the list is re-sorted case-insensitively by
    // name.
    return current.copy(
        clients = (current.clients.filterNot { it.id == candidate.id } + listOfNotNull(oldClient))
            .sortedBy { it.name.lowercase() }
    )
}

internal fun serviceDecaSaveAction(
    previous: PassengerService?,
    candidate: PassengerService
): ServiceDecaSaveAction {
    if (isSchoolRoute(candidate) || previous?.let(::isSchoolRoute) == true) {
        return ServiceDecaSaveAction.EXISTING_FLOW
    }
    val activeStatuses = setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED)
    val activeDriverStates = setOf("started", "in_progress", "completed", "finished")
    val hasOperationalActivity = listOfNotNull(previous, candidate).any { service ->
        service.status in activeStatuses ||
            service.officeFinished ||
            service.driverStartedAt.isNotBlank() ||
            service.driverFinishedAt.isNotBlank() ||
            service.driverState in activeDriverStates
    }
    // A confirmed service that has not started and has no DeCA document yet.
    val pending = candidate.tripGroupId <= 0L &&
        (previous?.tripGroupId ?: 0L) <= 0L &&
        candidate.status == PassengerServiceStatus.CONFIRMED &&
        candidate.decaDocumentId <= 0L &&
        !candidate.decaNeedsUpdate &&
        !hasOperationalActivity &&
        (previous?.decaDocumentId ?: 0L) <= 0L &&
        previous?.decaNeedsUpdate != true &&
        candidate.decaGeneratedAt.isBlank() &&
        previous?.decaGeneratedAt.isNullOrBlank()
    return when {
        !pending -> ServiceDecaSaveAction.EXISTING_FLOW
        // A service already confirmed before this save stays pending without asking; a newly
        // confirmed one asks.
        previous?.status == PassengerServiceStatus.CONFIRMED -> ServiceDecaSaveAction.KEEP_PENDING
        else -> ServiceDecaSaveAction.ASK
    }
}

internal fun pendingServiceDecaRequest(
    companyId: Long,
    service: PassengerService,
    drivers: List<DriverAccess>
): CreateDocumentRequest {
    // Passing the service as both previous and candidate yields KEEP_PENDING only if it is
    // confirmed, has no trip group, no DeCA document or pending update, and no recorded start or
    // finish.
    check(
        companyId > 0L &&
            service.id > 0L &&
            serviceDecaSaveAction(service, service) == ServiceDecaSaveAction.KEEP_PENDING
    ) {
        "El servicio debe seguir confirmado, con el DeCA pendiente y sin haber comenzado. " +
            "Actualiza la ficha antes de generarlo."
    }
    // Inactive drivers are ignored, so a missing or inactive primary driver fails the name and DNI
    // check below.
    val primary = drivers.firstOrNull { it.membershipId == service.driverMembershipId && it.active }
    val secondary = drivers.firstOrNull {
        it.membershipId == service.secondaryDriverMembershipId && it.active
    }
    PassengerOpsStore.decaMissingFields(service, primary, secondary).takeIf {
        it.isNotEmpty()
    }?.let {
        throw MissingServiceDecaData(service, it)
    }
    val missingDrivers = buildList {
        if (primary?.driverName.isNullOrBlank()) add("nombre del conductor")
        if (primary?.dni.isNullOrBlank()) add("DNI/NIF del conductor")
    }
    check(missingDrivers.isEmpty()) {
        "Falta completar en Conductores: ${missingDrivers.joinToString(", ")}."
    }
    return CreateDocumentRequest(
        companyId = companyId,
        driverId = service.driverMembershipId,
        plate = service.vehiclePlate.trim(),
        date = service.date.trim(),
        clientName = service.clientName.trim(),
        clientNif = service.clientTaxId.trim(),
        pickupAddress = service.origin.trim(),
        dropoffAddress = service.destination.trim(),
        tripType = service.serviceType,
        observations = decaDetailText(service),
        teamDriving = service.teamDriving,
        secondDriverId =
            service.secondaryDriverMembershipId?.takeIf {
                // A second driver is sent only with team driving and a positive membership id;
                // otherwise null.
                service.teamDriving && it > 0L
            }
    )
}
