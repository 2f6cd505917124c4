/*
 * Bundles a vehicle with its workshop notices and assigned services, deriving attention flags and
 * a numeric priority from status and notice levels.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.VehicleOpsStatus

data class WorkshopVehicle(
    val vehicle: PassengerVehicle,
    val notices: List<WorkshopNotice>,
    val assignedServices: List<PassengerService>,
) {
    val inWorkshop: Boolean get() = vehicle.status in setOf(VehicleOpsStatus.WORKSHOP, VehicleOpsStatus.OUT_OF_SERVICE)

    val attention: Boolean get() = inWorkshop || notices.any { it.level == WorkshopLevel.ATTENTION || it.level == WorkshopLevel.MISSING }

    val upcoming: Boolean get() = notices.any { it.level == WorkshopLevel.UPCOMING }

    /**
     * The first matching rule wins: a vehicle not in the workshop with one MISSING and one
     * UPCOMING notice gets 2, not 3.
     */
    val priority: Int
        get() = when {
            inWorkshop -> 0
            notices.any { it.level == WorkshopLevel.ATTENTION } -> 1
            notices.any { it.level == WorkshopLevel.MISSING } -> 2
            upcoming -> 3
            else -> 4
        }
}
