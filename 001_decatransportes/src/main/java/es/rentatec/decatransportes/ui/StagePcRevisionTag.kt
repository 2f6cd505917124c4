package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * Stages a PC revision for the linked service and returns the tag reported by the API.
 * Blocking call: callers run it on the IO dispatcher.
 */
internal suspend fun stagePcRevisionTag(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    linkedService: PassengerService
): String = api.stagePcRevision(token, company.companyId, linkedService, linkedService.tripGroupId > 0L)
