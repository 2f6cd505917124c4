/*
 * Passes a token and one company's id to the API client's Canarias support check.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun checkCanariasSupport(api: DecaApiClient, token: String, company: CompanyAccess) {
    api.ensureCanariasSupported(token, company.companyId)
}
