/*
 * Fetches one company's passenger-operations data from DecaApiClient.desktopOps by its id. The
 * result has the same type that bootstrapPassengerOps takes as its database data.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

private fun loadDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData {
    return api.desktopOps(token, company.companyId)
}
