/*
 * Sends the opposite of the trailer's current active flag, so an active trailer is set inactive,
 * and returns the API result as is.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer

suspend fun toggleTrailerActive(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer
) = api.setTrailerActive(token, company.companyId, trailer.id, !trailer.active)
