/*
 * Stages a revision for the linked service through the API client and returns its string. The flag
 * passed is true only for a positive tripGroupId.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun stageRevisionTag(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    linkedService: PassengerService
): String = api.stagePcRevision(
    token,
    company.companyId,
    linkedService,
    linkedService.tripGroupId > 0
)
