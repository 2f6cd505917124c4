/*
 * Holds one passenger transport service as an immutable record with its client, route, vehicle,
 * drivers, costs, multi-day circuit, driver progress and occupancy data. Derived values are
 * computed from the fields each time they are read, so a copy() with new costs or assignments
 * yields consistent totals, margins and labels. Labels are built for display: driver names,
 * circuit stage text and a schedule string that differs for vehicle tasks.
 */
package es.rentatec.decatransportes.model

import es.rentatec.decatransportes.util.OccupancyLeg
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The date and createdAt/updatedAt defaults read the clock when an instance is built without them,
 * so two instances built at different moments get different values.
 */
data class PassengerService(
    val id: Long,
    val reference: String = "",
    val status: PassengerServiceStatus = PassengerServiceStatus.PLANNED,
    val date: String = LocalDate.now().toString(),
    val startTime: String = "08:00",
    val endTime: String = "18:00",
    val clientId: Long = 0L,
    val clientName: String = "",
    val clientTaxId: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val origin: String = "",
    val destination: String = "",
    val passengers: Int = 0,
    val serviceType: String = "discrecional",
    val details: String = "",
    val intermediateStops: String = "",
    val vehiclePlate: String = "",
    val driverMembershipId: Long = 0L,
    val driverName: String = "",
    val driverTaxId: String = "",
    val teamDriving: Boolean = false,
    val secondaryDriverMembershipId: Long = 0L,
    val secondaryDriverName: String = "",
    val secondaryDriverTaxId: String = "",
    val salePrice: Double = 0.0,
    val estimatedKm: Double = 0.0,
    val fuelCost: Double = 0.0,
    val tollCost: Double = 0.0,
    val parkingCost: Double = 0.0,
    val driverCost: Double = 0.0,
    val otherCost: Double = 0.0,
    val notes: String = "",

    // Circuitos/itinerarios: varios servicios pueden compartir grupo
    // durante varios días (día tripDay de tripTotalDays).
    val tripGroupId: Long = 0L,
    val tripName: String = "",
    val tripDay: Int = 0,
    val tripTotalDays: Int = 0,

    val decaDocumentId: Long = 0L,
    val decaNeedsUpdate: Boolean = false,
    val decaGeneratedAt: String = "",

    // Estado simple del conductor.
    val driverState: String = "pending",
    val driverSeenAt: String = "",
    val driverStartedAt: String = "",
    val driverFinishedAt: String = "",
    val finalMileageKm: Int = 0,

    val createdAt: String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
    val updatedAt: String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),

    val collectCash: Boolean = false,

    val loadingPlace: String = "",
    val loadingLatitude: Double? = null,
    val loadingLongitude: Double? = null,
    val officeFinished: Boolean = false,
    val mobileRevision: String = "",
    val occupancyLegs: List<OccupancyLeg> = emptyList(),
    val occupancyRevision: String = "",
    val occupancyContext: String = "",
    val occupancyValid: Boolean = false,
    val occupancyDirty: Boolean = false,

    val multiGroupId: String = "",
    val multiUnitNumber: Int = 0,
    val multiTotalUnits: Int = 0,

    // Set by the server while the service is handed to a collaborator company (service_collaborator.php).
    val isTransferredToCollaborator: Boolean = false,
    val collaboratorName: String = ""
) {
    // Sums the five cost fields. With salePrice 500 and costs summing to 300, margin is 200.
    val totalCost: Double get() = fuelCost + tollCost + parkingCost + driverCost + otherCost
    val margin: Double get() = salePrice - totalCost
    // In that example, 200 / 500 × 100 gives 40. A zero or negative salePrice returns 0 instead of
    // dividing.
    val marginPercent: Double get() = if (salePrice > 0.0) (margin / salePrice) * 100.0 else 0.0
    // A service counts as assigned only with both a non-blank plate and a positive primary driver
    // id. The secondary driver is not checked.
    val assigned: Boolean get() = vehiclePlate.isNotBlank() && driverMembershipId > 0L
    // In team driving, blank names are dropped before joining, so if only the primary name is set,
    // the label is that name alone. If both are blank, the pending-team text is used.
    val driverLabel: String get() = if (teamDriving) {
        listOf(driverName, secondaryDriverName)
            .filter { it.isNotBlank() }
            .joinToString(" / ")
            .ifBlank { "Equipo pendiente" }
    } else {
        driverName.ifBlank { "Conductor pendiente" }
    }

    // A group id alone is not enough: a group of one day is not treated as a circuit stage.
    val isCircuitStage: Boolean get() = tripGroupId > 0L && tripTotalDays > 1
    val circuitLabel: String get() = if (isCircuitStage) {
        "${tripName.ifBlank { "Circuito" }} · día $tripDay/$tripTotalDays"
    } else ""

    val isVehicleTask: Boolean get() = serviceType.equals("vehicle_task", ignoreCase = true)
    // The task is closed by any one of these: cancelled or completed status, driver state
    // "completed", or a recorded finish time.
    val isOpenVehicleTask: Boolean get() = isVehicleTask &&
        status !in setOf(PassengerServiceStatus.CANCELLED, PassengerServiceStatus.COMPLETED) &&
        driverState != "completed" &&
        driverFinishedAt.isBlank()
    // Vehicle tasks show only the start time, and endTime is ignored for them.
    val scheduleLabel: String get() = if (isVehicleTask) "$startTime · Sin hora de vuelta" else "$startTime–$endTime"
}
