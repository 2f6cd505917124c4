/*
 * Forwards an add-trailer request to the API client, taking the company id from the access record
 * and passing plate, type and notes unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer

internal suspend fun addTrailerRequest(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    notes: String
): TruckActionResult<TruckTrailer> = api.addTrailer(token, company.companyId, plate, type, notes)
