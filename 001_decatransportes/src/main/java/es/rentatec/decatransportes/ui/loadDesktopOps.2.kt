/*
 * Fetches desktop ops data for the company's id from the API and returns it directly.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

private suspend fun loadDesktopOps(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData {
    return api.desktopOps(token, company.companyId);
}
