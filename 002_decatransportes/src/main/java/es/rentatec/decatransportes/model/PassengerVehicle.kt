/*
 * Holds one passenger vehicle's fleet record as an immutable data class where every field but id
 * has a default, and derives taxi status from the free-text type.
 */
package es.rentatec.decatransportes.model

data class PassengerVehicle(
    val id: Long,
    val internalName: String = "",
    val plate: String = "",
    val makeModel: String = "",
    val seats: Int = 0,
    val pmr: Boolean = false,
    val wc: Boolean = false,
    val euroClass: String = "",
    val mileageKm: Int = 0,
    val itvExpiry: String = "",
    val insuranceExpiry: String = "",
    val tachographExpiry: String = "",
    val nextMaintenanceDate: String = "",
    val nextMaintenanceKm: Int = 0,
    val status: VehicleOpsStatus = VehicleOpsStatus.AVAILABLE,
    val notes: String = "",
    val vehicleType: String = "bus"
) {
    /**
     * Case-insensitive, so "Taxi" matches; the default "bus" gives false.
     */
    val isTaxi: Boolean
        get() = vehicleType.equals("taxi", ignoreCase = true)
}
