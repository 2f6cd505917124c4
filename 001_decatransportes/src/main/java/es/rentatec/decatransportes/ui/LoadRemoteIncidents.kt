/*
 * Fetches the company's incident list from DecaApiClient.incidents with the given token and
 * returns it as is, with no sorting or filtering here.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteIncident

internal fun loadRemoteIncidents(api: DecaApiClient, token: String, company: CompanyAccess): List<RemoteIncident> {
    return api.incidents(token, company.companyId)
}
