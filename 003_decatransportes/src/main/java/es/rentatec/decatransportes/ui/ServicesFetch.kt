/*
 * Fetches the company's services by handing the token and its companyId to the client's services
 * call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.RemoteService

suspend fun servicesFetch(api: DecaApiClient, token: String, company: CompanyAccess): List<RemoteService> =
    api.services(token, company.companyId)
