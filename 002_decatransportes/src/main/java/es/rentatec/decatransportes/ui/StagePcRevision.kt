/*
 * Stages a revision through the API client and returns the string it gives back.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun stagePcRevision(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    staged: PassengerService,
    candidate: PassengerService,
): String {
    // Only the candidate's tripGroupId is read: a positive id sends true, so 0 or a negative id
    // sends false.
    return api.stagePcRevision(token, company.companyId, staged, candidate.tripGroupId > 0L)
}
