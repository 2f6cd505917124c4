/*
 * Stages a revision on top of the staged service and returns the String the API answers with.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun revisionTag(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    staged: PassengerService,
    candidate: PassengerService
): String = api.stagePcRevision(
    token = token,
    companyId = company.companyId,
    base = staged,
    applyToTripGroup = candidate.tripGroupId > 0
)
