package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompaniesReloader(
    private val onCompanies: (List<CompanyAccess>) -> Unit,
    private val onCatalogRefresh: () -> Unit,
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val reload: MutableIntState,
) {
    suspend fun run() {
        // The subscription sync must finish before the companies are read, so that the read
        // happens after the sync. If it throws, nothing below runs.
        withContext(Dispatchers.IO) {
            api.syncSubscription(token, company.companyId)
        }
        // Only companies the user owns are passed on.
        val companies = withContext(Dispatchers.IO) { api.me(token).companies.filter { it.isOwner } }
        onCompanies(companies)
        reload.intValue += 1
        onCatalogRefresh()
    }
}
