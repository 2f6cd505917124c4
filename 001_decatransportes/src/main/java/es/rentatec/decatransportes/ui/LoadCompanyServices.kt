/*
 * Fetches the remote service list for one company by forwarding the token and the company's id to
 * DecaApiClient.services, with no filtering or error handling here.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteService

private fun loadCompanyServices(api: DecaApiClient, token: String, company: CompanyAccess): List<RemoteService> {
    return api.services(token, company.companyId)
}
