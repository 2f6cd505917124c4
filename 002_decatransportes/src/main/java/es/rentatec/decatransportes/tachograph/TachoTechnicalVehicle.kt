/*
 * Vehicle details attached to a TachoTechnicalReport; every text field defaults to empty and
 * activityBlocks to zero, so missing data reads as blank rather than null.
 */
package es.rentatec.decatransportes.tachograph

data class TachoTechnicalVehicle(
    val generation: String = "",
    val version: String = "",
    val vin: String = "",
    val registrationNumber: String = "",
    val registrationNation: String = "",
    val availableFromUtc: String = "",
    val availableUntilUtc: String = "",
    val activityBlocks: Int = 0
)
