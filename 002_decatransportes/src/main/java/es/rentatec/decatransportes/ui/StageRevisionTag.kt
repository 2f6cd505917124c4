/*
 * Asks the API client to stage a revision for the linked service and returns its string result.
 * The flag passed is true only when the service's trip group id is positive.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal fun stageRevisionTag(api: DecaApiClient, token: String, company: CompanyAccess, linkedService: PassengerService): String =
    api.stagePcRevision(token, company.companyId, linkedService, linkedService.tripGroupId > 0L)
