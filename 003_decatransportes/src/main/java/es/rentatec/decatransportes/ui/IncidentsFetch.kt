/*
 * Fetches the company's incident list by handing the token and its companyId to the client's
 * incidents call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteIncident

suspend fun incidentsFetch(api: DecaApiClient, token: String, company: CompanyAccess): List<RemoteIncident> =
    api.incidents(token, company.companyId)
