/*
 * Forwards a vehicle edit to the API, identifying it by the company's id and the vehicle's own id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

/**
 * The new plate travels as tractor; the other edited fields pass through unchanged.
 */
internal suspend fun updateVehicleCall(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    vehicle: TruckVehicle,
    plate: String,
    type: String,
    auth: String,
    notes: String,
): TruckActionResult<TruckVehicle> = api.updateVehicle(
    token = token,
    companyId = company.companyId,
    id = vehicle.id,
    tractor = plate,
    type = type,
    auth = auth,
    notes = notes
)
