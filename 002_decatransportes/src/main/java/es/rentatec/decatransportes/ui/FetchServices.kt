/*
 * Retrieves the remote services of one company by passing the token and its companyId to the API
 * client, returning the list as is.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteService

internal fun fetchServices(api: DecaApiClient, token: String, company: CompanyAccess): List<RemoteService> {
    return api.services(token, company.companyId)
}
