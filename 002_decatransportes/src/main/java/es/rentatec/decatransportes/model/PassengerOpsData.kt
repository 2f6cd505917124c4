/*
 * Holds a whole passenger-operations snapshot: entity lists, the last issued id and
 * feature-support flags, each defaulting to empty, zero or false.
 */
package es.rentatec.decatransportes.model

data class PassengerOpsData(
    val services: List<PassengerService> = emptyList(),
    val vehicles: List<PassengerVehicle> = emptyList(),
    val clients: List<PassengerClient> = emptyList(),
    val driverProfiles: List<PassengerDriverProfile> = emptyList(),
    val incidents: List<PassengerIncident> = emptyList(),
    val lastId: Long = 0,
    val serviceDispatchSupported: Boolean = false,
    val serviceTeamSupported: Boolean = false,
    val officeFinishSupported: Boolean = false,
    val pcRevisionStageSupported: Boolean = false,
    val pcCircuitStageSupported: Boolean = false,
    val pcCircuitLegStageSupported: Boolean = false,
    val occupancySupported: Boolean = false
) {
    /**
     * Returns the larger of lastId plus one and the current epoch millis; with lastId 5 the clock
     * wins. It does not store the result in lastId.
     */
    fun nextId(): Long = maxOf(lastId + 1, System.currentTimeMillis())
}
