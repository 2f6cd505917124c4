/*
 * Fetches passenger operations data for one company by passing the token and the company's
 * companyId to the API's desktopOps call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun desktopOpsFresh(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): PassengerOpsData = api.desktopOps(token, company.companyId)
