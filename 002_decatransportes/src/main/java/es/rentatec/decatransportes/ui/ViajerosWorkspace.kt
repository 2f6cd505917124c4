/*
 * Works out how saving a passenger service or client interacts with DeCA document generation.
 * rollbackUnconfirmedClient restores a client entry that the confirmed data does not contain,
 * unless the user has changed it since submitting. serviceDecaSaveAction sorts a save into the
 * existing flow, keeping the DeCA pending, or asking the user. pendingServiceDecaRequest reuses
 * that result as a precondition before it builds a CreateDocumentRequest from the service and its
 * active drivers.
 */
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

internal fun rollbackUnconfirmedClient(
    current: PassengerOpsData,
    previous: PassengerOpsData,
    submitted: PassengerOpsData,
    candidate: PassengerClient,
    confirmed: PassengerOpsData?
): PassengerOpsData {
    // When the confirmed data holds an identical entry, the current state stands; a null confirmed
    // falls through to the rollback checks.
    if (confirmed?.clients?.any { it == candidate } == true) return current
    // Nothing changed after submission, so the whole earlier snapshot is restored.
    if (current == submitted) return previous

    val currentEntry = current.clients.firstOrNull { it.id == candidate.id }
    // The entry was edited or removed after submission, so that later change is kept.
    if (currentEntry != candidate) return current

    val previousEntry = previous.clients.firstOrNull { it.id == candidate.id }
    // Swaps the candidate for the earlier entry with the same id, or drops it when it was new,
    // then re-sorts by case-insensitive name.
    return current.copy(
        clients = current.clients
            .filterNot { it.id == candidate.id }
            .plus(listOfNotNull(previousEntry))
            .sortedBy { it.name.lowercase() }
    )
}

internal fun serviceDecaSaveAction(
    previous: PassengerService?,
    candidate: PassengerService
): ServiceDecaSaveAction {
    // School routes always keep their existing flow.
    if (candidate.isSchoolRoute || previous?.isSchoolRoute == true) {
        return ServiceDecaSaveAction.EXISTING_FLOW
    }
    // Activity on either the old or the new version blocks the pending path.
    val hasActivity = listOfNotNull(previous, candidate).any { service ->
        service.status in setOf(PassengerServiceStatus.IN_PROGRESS, PassengerServiceStatus.COMPLETED) ||
            service.officeFinished ||
            service.driverStartedAt.isNotBlank() ||
            service.driverFinishedAt.isNotBlank() ||
            service.driverState in setOf("started", "in_progress", "completed", "finished")
    }
    // Pending only when the candidate is confirmed and neither version has a trip group, a
    // document id, an update flag or a generation time.
    val decaPending = candidate.tripGroupId <= 0L &&
        previous?.tripGroupId ?: 0L <= 0L &&
        candidate.status == PassengerServiceStatus.CONFIRMED &&
        candidate.decaDocumentId <= 0L &&
        !candidate.decaNeedsUpdate &&
        !hasActivity &&
        previous?.decaDocumentId ?: 0L <= 0L &&
        previous?.decaNeedsUpdate != true &&
        candidate.decaGeneratedAt.isBlank() &&
        previous?.decaGeneratedAt.isNullOrBlank()

    return when {
        !decaPending -> ServiceDecaSaveAction.EXISTING_FLOW
        // Example: a service saved again as CONFIRMED after already being CONFIRMED, with nothing
        // generated, gives KEEP_PENDING; a new service, or one moving into CONFIRMED, gives ASK.
        previous?.status == PassengerServiceStatus.CONFIRMED -> ServiceDecaSaveAction.KEEP_PENDING
        else -> ServiceDecaSaveAction.ASK
    }
}

internal fun pendingServiceDecaRequest(
    companyId: Long,
    service: PassengerService,
    drivers: List<DriverAccess>
): CreateDocumentRequest {
    // Passing the service as both arguments gives KEEP_PENDING only when the service itself is
    // confirmed, pending and not started; otherwise check throws IllegalStateException.
    check(
        companyId > 0 &&
            service.id > 0 &&
            serviceDecaSaveAction(service, service) == ServiceDecaSaveAction.KEEP_PENDING
    ) {
        "El servicio debe seguir confirmado, con el DeCA pendiente y sin haber comenzado. " +
            "Actualiza la ficha antes de generarlo."
    }

    // Only active memberships match, so an inactive or unknown id leaves the driver null.
    val driver = drivers.firstOrNull { it.membershipId == service.driverMembershipId && it.active }
    val secondDriver = drivers.firstOrNull {
        it.membershipId == service.secondaryDriverMembershipId && it.active
    }
    val missingFields = PassengerOpsStore.decaMissingFields(service, driver, secondDriver)
    if (missingFields.isNotEmpty()) {
        throw MissingServiceDecaData(service, missingFields)
    }

    val missingDriverProfileFields = buildList {
        // A null driver adds both entries.
        if (driver?.driverName.isNullOrBlank()) add("nombre del conductor")
        if (driver?.dni.isNullOrBlank()) add("DNI/NIF del conductor")
    }
    check(missingDriverProfileFields.isEmpty()) {
        "Falta completar en Conductores: ${missingDriverProfileFields.joinToString(", ")}."
    }

    // Text fields are trimmed; the secondary id is sent only for team driving with a positive id,
    // and is null otherwise.
    return CreateDocumentRequest(
        companyId = companyId,
        driverMembershipId = service.driverMembershipId,
        vehiclePlate = service.vehiclePlate.trim(),
        serviceDate = service.date.trim(),
        clientName = service.clientName.trim(),
        clientTaxId = service.clientTaxId.trim(),
        originName = service.origin.trim(),
        destinationName = service.destination.trim(),
        serviceType = service.serviceType,
        serviceDetail = decaDetailText(service),
        teamDriving = service.teamDriving,
        secondaryDriverMembershipId = service.secondaryDriverMembershipId
            .takeIf { service.teamDriving && it > 0 }
    )
}
