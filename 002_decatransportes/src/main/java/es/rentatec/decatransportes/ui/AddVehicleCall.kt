package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

/**
 * Sends only the company's id; auth is passed through unchanged as the transport authorization.
 */
internal suspend fun addVehicleCall(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    auth: String,
    notes: String,
): TruckActionResult<TruckVehicle> = api.addVehicle(
    token = token,
    companyId = company.companyId,
    tractor = plate,
    type = type,
    auth = auth,
    notes = notes
)
