/*
 * Syncs one company's subscription, fetches the companies the user owns, then notifies the caller.
 * The top-level function over TruckApiClient and the class over DecaApiClient run the same steps.
 * Network calls run on the IO dispatcher, while the callbacks and the counter bump run back in the
 * caller's context.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadCompanies(onCompanies: (List<TruckCompanyAccess>) -> Unit, onCatalogRefresh: () -> Unit, api: TruckApiClient, token: String, company: TruckCompanyAccess, reloadState: MutableIntState) {
    // The sync finishes before the fetch, so the list reflects the updated subscription; the
    // sync's result is not used.
    withContext(Dispatchers.IO) { syncCompanySubscription(api, token, company) }
    val companies = withContext(Dispatchers.IO) { loadOwnedCompanies(api, token) }
    onCompanies(companies)
    // Changing this state's value makes anything that reads it run again.
    reloadState.intValue = reloadState.intValue + 1
    onCatalogRefresh()
}

internal class CompaniesReloader(
    private val onCompanies: (List<CompanyAccess>) -> Unit,
    private val onCatalogRefresh: () -> Unit,
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val reload: MutableIntState,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            api.syncSubscription(token, company.companyId)
        }
        val companies = withContext(Dispatchers.IO) { api.me(token).companies.filter { it.isOwner } }
        onCompanies(companies)
        reload.intValue += 1
        onCatalogRefresh()
    }
}
