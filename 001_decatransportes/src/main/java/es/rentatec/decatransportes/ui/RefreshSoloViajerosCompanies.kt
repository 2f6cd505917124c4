/*
 * Refreshes the company list after a change: it optionally syncs the subscription first, then
 * reloads the companies off the main thread, hands them to the caller, bumps a reload counter and
 * signals a credit change.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshSoloViajerosCompanies(
    requestCatalogRefresh: Boolean,
    company: CompanyAccess,
    api: DecaApiClient,
    token: String,
    onCompanies: (List<CompanyAccess>) -> Unit,
    onCreditChanged: () -> Unit,
    reloadSoloViajerosWorkspace: MutableIntState,
) {
    // The sync finishes before the companies are fetched, and its returned string is discarded.
    if (requestCatalogRefresh) {
        withContext(Dispatchers.IO) { syncSubscriptionForCompany(api, token, company) }
    }
    // Only the fetch runs on the IO dispatcher, so onCompanies and the later steps run back in the
    // caller's context.
    val refreshed = withContext(Dispatchers.IO) { ownedDecaCompanies(api, token) }
    onCompanies(refreshed)
    // Raising the counter, for example from 3 to 4, changes the state's value, so any Compose code
    // reading it is told to redraw.
    reloadSoloViajerosWorkspace.value++
    onCreditChanged()
}
