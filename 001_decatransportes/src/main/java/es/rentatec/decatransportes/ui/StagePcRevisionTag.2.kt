/*
 * Stages a PC revision for the staged service through the API client, returning the client's
 * string.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * Only tripGroupId is read from the candidate, and an id of 0 or below sends false.
 */
internal suspend fun stagePcRevisionTag(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    staged: PassengerService,
    candidate: PassengerService,
): String = api.stagePcRevision(
    token,
    company.companyId,
    staged,
    // true when the candidate belongs to a trip group
    candidate.tripGroupId > 0L,
)
