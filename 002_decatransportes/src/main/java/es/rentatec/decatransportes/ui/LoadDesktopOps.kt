/*
 * Fetches the desktop operations data for one company by passing the session token and that
 * company's id to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

internal fun loadDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData {
    return api.desktopOps(token, company.companyId)
}
