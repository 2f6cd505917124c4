package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckActionResult
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer

/**
 * No busy flag or catch here: failures propagate, so the caller handles state and messages.
 */
suspend fun updateTrailerAction(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    trailer: TruckTrailer,
    plate: String,
    type: String,
    notes: String
): TruckActionResult<TruckTrailer> = api.updateTrailer(token, company.companyId, trailer.id, plate, type, notes)
