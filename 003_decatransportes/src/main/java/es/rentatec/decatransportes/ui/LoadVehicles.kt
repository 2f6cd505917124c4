/*
 * Returns the vehicles the API lists for the company's id, running synchronously on the calling
 * thread since it is not suspending.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

fun loadVehicles(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): List<TruckVehicle> {

    return api.vehicles(token, company.companyId)

}
