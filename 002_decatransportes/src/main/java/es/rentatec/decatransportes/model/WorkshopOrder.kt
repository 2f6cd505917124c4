/*
 * Holds one workshop order for a vehicle; every property has a default, so an empty order starts
 * OPEN with each cost held as the string "0.00".
 */
package es.rentatec.decatransportes.model

data class WorkshopOrder(
    val id: Long = 0,
    val revision: Long = 0,
    val vehicleId: Long = 0,
    val vehiclePlate: String = "",
    val title: String = "",
    val status: WorkshopOrderStatus = WorkshopOrderStatus.OPEN,
    val plannedDate: String = "",
    val odometerKm: Int = 0,
    val labourCost: String = "0.00",
    val partsCost: String = "0.00",
    val totalCost: String = "0.00",
    val notes: String = "",
)
