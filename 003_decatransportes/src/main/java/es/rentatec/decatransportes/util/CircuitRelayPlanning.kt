/*
 * Works out which drivers a passenger service leg involves, and which lifecycle gates allow it to
 * be saved as a draft, edited, bulk-reassigned or left with an incomplete team. It also builds
 * relay legs and applies crew and vehicle changes to many legs at once. The gates build on each
 * other: saveDraftAllowed feeds editable, editable feeds bulkEditable, and saveDraftAllowed also
 * feeds incompleteAllowed. Those results then decide which drivers count for planning and which
 * legs assign changes. A leg transferred to a collaborator has no drivers and is never editable.
 * Arrival times use the second element of DispatchEngine.interval.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.isDistinctDecaDriver
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object CircuitRelayPlanning {

    private val arrivalFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /**
     * Ids of zero or below mean no driver is assigned. The secondary driver counts only when team
     * driving is on and a primary is also set. For example, primary 0, secondary 7 and teamDriving
     * true give an empty set.
     */
    fun driverIds(service: PassengerService): Set<Long> =
        buildSet {
            if (!service.isTransferredToCollaborator) {
                if (service.driverMembershipId > 0L) add(service.driverMembershipId)
                if (service.teamDriving && service.driverMembershipId > 0L && service.secondaryDriverMembershipId > 0L) {
                    add(service.secondaryDriverMembershipId)
                }
            }
        }

    fun planningDriverIds(service: PassengerService): Set<Long> = buildSet {
        addAll(driverIds(service))
        // Unlike driverIds, this adds the secondary driver even when no primary is set, but only
        // for planned drafts. For example, primary 0, secondary 7, team, planned draft gives {7}.
        if (incompleteAllowed(service) && service.teamDriving && service.secondaryDriverMembershipId > 0L) {
            add(service.secondaryDriverMembershipId)
        }
    }

    fun notificationLegs(services: List<PassengerService>, membershipId: Long): List<PassengerService> =
        services
            .filter {
                // A leg is included only when the member counts as a driver under driverIds and
                // the leg is confirmed, in progress or completed. Date and start time are compared
                // as strings, so the order is chronological only for ISO-style values like those
                // addRelay writes.
                membershipId in driverIds(it) &&
                    it.status in setOf(
                        PassengerServiceStatus.CONFIRMED,
                        PassengerServiceStatus.IN_PROGRESS,
                        PassengerServiceStatus.COMPLETED
                    )
            }
            .sortedWith(compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.id })

    /**
     * The leg must be a quote, planned or cancelled. It must also have no DECA document, not be
     * seen, started or finished by the driver, have no final mileage and not be closed by the
     * office.
     */
    fun saveDraftAllowed(service: PassengerService): Boolean =
        !service.isTransferredToCollaborator && service.status in setOf(
            PassengerServiceStatus.QUOTE,
            PassengerServiceStatus.PLANNED,
            PassengerServiceStatus.CANCELLED
        ) && service.decaDocumentId == 0L && service.decaGeneratedAt.isBlank() &&
            service.driverSeenAt.isBlank() && service.driverState in setOf("", "pending") &&
            service.driverStartedAt.isBlank() && service.driverFinishedAt.isBlank() &&
            service.finalMileageKm == 0 && !service.officeFinished

    /**
     * In-progress and completed legs can never pass saveDraftAllowed, so the fallback only lets
     * cancelled drafts back in. Every other status still needs the driver not to have started or
     * finished.
     */
    fun editable(service: PassengerService): Boolean =
        !service.isTransferredToCollaborator && (service.status !in setOf(
            PassengerServiceStatus.IN_PROGRESS,
            PassengerServiceStatus.COMPLETED,
            PassengerServiceStatus.CANCELLED
        ) || saveDraftAllowed(service)) &&
            service.driverState !in setOf("in_progress", "started", "completed", "finished") &&
            service.driverStartedAt.isBlank() && service.driverFinishedAt.isBlank() &&
            service.finalMileageKm == 0 && !service.officeFinished

    /**
     * This is stricter than editable. For example, a confirmed leg whose driverSeenAt is set is
     * editable on its own, but assign skips it.
     */
    fun bulkEditable(service: PassengerService): Boolean =
        service.status != PassengerServiceStatus.CANCELLED && editable(service) &&
            service.decaDocumentId == 0L &&
            service.decaGeneratedAt.isBlank() &&
            service.driverSeenAt.isBlank() &&
            service.driverState in setOf("", "pending")

    /**
     * Only planned drafts may keep a team with a missing driver. Quotes and cancelled drafts may
     * not.
     */
    fun incompleteAllowed(service: PassengerService): Boolean =
        saveDraftAllowed(service) && service.status == PassengerServiceStatus.PLANNED

    /**
     * The default allowIncomplete comes from saveDraftAllowed, which also accepts quotes and
     * cancelled legs, so it is looser than incompleteAllowed. Negative ids are rejected even when
     * team driving is off.
     */
    fun teamError(service: PassengerService, allowIncomplete: Boolean = saveDraftAllowed(service)): String? {
        if (service.driverMembershipId < 0L || service.secondaryDriverMembershipId < 0L) {
            return "Revisa los identificadores de los conductores."
        }
        if (!service.teamDriving) return null
        val primary = service.driverMembershipId
        val secondary = service.secondaryDriverMembershipId
        // Tax ids are compared only when the primary's normalized value is not empty, so two blank
        // tax ids do not count as the same person.
        if (primary > 0L && secondary > 0L && (
                primary == secondary ||
                    normalizeTax(service.driverTaxId).isNotEmpty() &&
                    normalizeTax(service.driverTaxId) == normalizeTax(service.secondaryDriverTaxId)
                )
        ) return "Un equipo necesita dos conductores distintos; para un relevo a\u00f1ade otro tramo."
        if (!allowIncomplete && (primary <= 0L || secondary <= 0L)) {
            return "Completa los dos conductores del equipo antes de confirmar."
        }
        return null
    }

    /**
     * Returns null whenever DispatchEngine cannot produce an interval for the leg.
     */
    fun arrival(service: PassengerService): LocalDateTime? = DispatchEngine.interval(service)?.second

    fun arrivalLabel(service: PassengerService): String =
        arrival(service)?.format(arrivalFormat) ?: "Pendiente de completar horarios"

    // New planned leg that starts where and when the previous one arrives, with crew and progress cleared.
    fun addRelay(previous: PassengerService): PassengerService {
        // If arrival is unknown, the relay keeps the previous date and gets a blank start time.
        val at = arrival(previous)
        return previous.copy(
            id = 0L,
            reference = "",
            status = PassengerServiceStatus.PLANNED,
            date = at?.toLocalDate()?.toString() ?: previous.date,
            startTime = at?.toLocalTime()?.toString().orEmpty(),
            endTime = "",
            origin = previous.destination,
            destination = "",
            originAddress = "",
            destinationAddress = "",
            vehiclePlate = "",
            driverMembershipId = 0L,
            driverName = "",
            driverTaxId = "",
            teamDriving = false,
            secondaryDriverMembershipId = 0L,
            secondaryDriverName = "",
            secondaryDriverTaxId = "",
            originLatitude = 0.0,
            originLongitude = 0.0,
            destinationLatitude = 0.0,
            destinationLongitude = 0.0,
            distanceKm = 0.0,
            durationHours = 0.0,
            price = 0.0,
            decaDocumentId = 0L,
            decaSent = false,
            decaGeneratedAt = "",
            driverState = "pending",
            driverStartedAt = "",
            driverFinishedAt = "",
            driverNotes = "",
            finalMileageKm = 0,
            officeFinished = false,
            externalResponsibleName = "",
            responsibleSignaturePngDataUrl = null,
            responsibleSignedAt = null,
            inspectionBagPacked = false,
            driverProblemReport = "",
            expenses = emptyList(),
            moveRequest = "",
            driverSeenAt = "",
            driverNotified = false,
            secondaryDriverNotified = false,
            notificationSentAt = "",
            initialMileageKm = 0,
            extraMileageKm = 0,
            relayLeg = true,
            returnLeg = false,
            collaboratorId = 0L,
            collaboratorServiceId = 0L,
            collaboratorName = "",
            transferredAt = ""
        )
    }

    /**
     * Returns the legs in their original order. Legs failing bulkEditable come back unchanged.
     * With changeCrew false only the vehicle is applied, and with a null vehicle the plate is
     * kept.
     */
    fun assign(
        legs: List<PassengerService>,
        primary: DriverAccess?,
        secondary: DriverAccess?,
        team: Boolean,
        changeCrew: Boolean,
        vehicle: PassengerVehicle?
    ): List<PassengerService> {
        // A failed require throws IllegalArgumentException carrying the message.
        require(!changeCrew || primary != null) { "Selecciona un conductor." }
        // Without a second driver the team may stay incomplete only if every editable leg still allows it.
        val secondaryIsPending = secondary == null && legs
            .filter(::bulkEditable)
            .all(::incompleteAllowed)
        // The distinct-driver check is skipped while the secondary may stay pending.
        require(!changeCrew || !team || isDistinctDecaDriver(primary, secondary) || secondaryIsPending) {
            "Selecciona dos conductores distintos."
        }
        return legs.map { leg ->
            if (!bulkEditable(leg)) return@map leg
            val chosen = if (changeCrew) requireNotNull(primary) else null
            val driverAssigned = if (chosen != null) leg.copy(
                driverMembershipId = chosen.membershipId,
                driverName = chosen.driverName,
                driverTaxId = chosen.dni,
                teamDriving = team,
                secondaryDriverMembershipId = if (team) secondary?.membershipId ?: 0L else 0L,
                secondaryDriverName = if (team) secondary?.driverName.orEmpty() else "",
                secondaryDriverTaxId = if (team) secondary?.dni.orEmpty() else ""
            ) else leg
            // The vehicle is applied after the crew, so it can be changed without touching the
            // drivers.
            vehicle?.let {
                driverAssigned.copy(vehiclePlate = it.plate)
            } ?: driverAssigned
        }
    }

    /**
     * Uppercases and drops everything except letters and digits, so "12.345.678-z" becomes
     * "12345678Z".
     */
    private fun normalizeTax(value: String): String =
        value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}
