/*
 * Asks the API client to ensure Canarias support for the given company, passing only its id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun ensureCanariasForDeca(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
) {
    api.ensureCanariasSupported(token, company.companyId)
}
