/*
 * Passes a driver notification for a candidate service to the API client, reducing the company to
 * its id and returning the client's Boolean unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun notifyServiceDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
    linkedId: Long
): Boolean = api.notifyServiceDriver(token, company.companyId, candidate, linkedId)
