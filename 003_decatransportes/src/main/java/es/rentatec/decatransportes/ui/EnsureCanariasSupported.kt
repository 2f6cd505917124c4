/*
 * Runs the API's Canarias-support check for one company, identified by its companyId; any result
 * of that call is discarded.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun ensureCanariasSupported(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) {
    api.ensureCanariasSupported(token, company.companyId)
}
