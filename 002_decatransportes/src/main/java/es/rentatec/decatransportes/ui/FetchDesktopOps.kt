/*
 * Loads desktop passenger-operations data for one company by passing the token and the company's
 * companyId straight to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal fun fetchDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData {
    return api.desktopOps(token, company.companyId)
}
