/*
 * Asks the API client for the vehicle plate strings of one company, identified only by its company
 * id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun decaVehiclePlates(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): List<String> = api.decaVehiclePlates(token, company.companyId)
