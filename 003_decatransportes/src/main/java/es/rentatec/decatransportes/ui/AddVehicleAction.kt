/*
 * Passes the vehicle details to the API client for the company's id, returning whatever addVehicle
 * returns.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun addVehicleAction(api: TruckApiClient, token: String, company: TruckCompanyAccess, plate: String, type: String, auth: String, notes: String) =
    api.addVehicle(token, company.companyId, plate, type, auth, notes)
