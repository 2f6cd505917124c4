/*
 * Fetches the incident list for the given company's id through the API client, using the supplied
 * token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun fetchIncidents(api: DecaApiClient, token: String, company: CompanyAccess) =
    api.incidents(token, company.companyId)
