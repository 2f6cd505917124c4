/*
 * Sends a plate to the API for the selected company's id and returns the API's string reply.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun rememberPlate(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    plate: String
): String = api.rememberDecaVehiclePlate(token, company.companyId, plate)
