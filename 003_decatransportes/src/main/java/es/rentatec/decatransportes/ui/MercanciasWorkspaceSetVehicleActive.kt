/*
 * Sends the inverse of a vehicle's current active flag to the API for the given company, with no
 * busy flag or messaging.
 */
package es.rentatec.decatransportes.ui

internal class MercanciasWorkspaceSetVehicleActive(
    private val api: es.rentatec.decatransportes.api.TruckApiClient,
    private val token: String,
    private val company: es.rentatec.decatransportes.model.TruckCompanyAccess,
    private val vehicle: es.rentatec.decatransportes.model.TruckVehicle
) {
    suspend fun run() = api.setVehicleActive(token, company.companyId, vehicle.id, !vehicle.active)
}
