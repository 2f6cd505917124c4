/*
 * Loads passenger operations data for the desktop view by giving the API client a token and the
 * company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal suspend fun fetchDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData {
    return api.desktopOps(token, company.companyId)
}
