/*
 * Requests the opposite of the trailer's current active flag for the given company and returns the
 * API's typed result; a trailer with active true is sent false.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer

suspend fun toggleTrailerActive(
    api: TruckApiClient,
    jwtToken: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer
): TruckActionResult<TruckTrailer> =
    api.setTrailerActive(jwtToken, company.companyId, trailer.id, !trailer.active)
