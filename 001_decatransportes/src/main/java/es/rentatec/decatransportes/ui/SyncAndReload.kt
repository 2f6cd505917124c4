/*
 * Syncs a company's subscription, refetches owned companies for onCompanies, bumps the reload
 * counter and calls onCatalogRefresh, in that order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncAndReload(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    onCompanies: (List<CompanyAccess>) -> Unit,
    reload: MutableIntState,
    onCatalogRefresh: () -> Unit,
) {
    withContext(Dispatchers.IO) { syncCompanySubscription(api, token, company) }
    onCompanies(withContext(Dispatchers.IO) { fetchOwnedCompanies(api, token) })
    // Each call raises the counter by one, for example 3 to 4, so observers see a changed value.
    reload.intValue = reload.intValue + 1
    onCatalogRefresh()
}
