/*
 * Prepares the company on the IO dispatcher, then refetches the owned companies and passes them to
 * onCompanies.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadCompanies(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    onCompanies: (List<CompanyAccess>) -> Unit,
) {
    withContext(Dispatchers.IO) { prepareCompany(api, token, company) }
    // Fetched only after prepareCompany returns; if preparation throws, onCompanies is never
    // called.
    onCompanies(withContext(Dispatchers.IO) { fetchOwnedCompanies(api, token) })
}
