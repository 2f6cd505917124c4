/*
 * Refreshes company state after a document change: it may sync the subscription, then reloads the
 * owned companies, increments a reload counter and triggers a catalog refresh.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadCompanies(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    success: Boolean,
    setCompanies: (List<TruckCompanyAccess>) -> Unit,
    setReload: MutableIntState,
    refreshCatalogAfterDocumentChange: () -> Unit
) {
    // The subscription sync runs only when the change succeeded; the company reload, counter
    // increment and catalog refresh happen either way.
    if (success) {
        withContext(Dispatchers.IO) {
            syncCompanySubscription(api, token, company)
        }
    }
    setCompanies(withContext(Dispatchers.IO) { loadOwnedCompanies(api, token) })
    setReload.intValue = setReload.intValue + 1
    refreshCatalogAfterDocumentChange()
}
