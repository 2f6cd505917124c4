/*
 * Refreshes company data after a subscription step: optional sync, then the owned-companies
 * reload, then the counter bump and catalog refresh, strictly in that order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshCompanies(
  success: Boolean,
  onCompanies: (List<CompanyAccess>) -> Unit,
  onCatalogRefresh: () -> Unit,
  api: DecaApiClient,
  token: String,
  company: CompanyAccess,
  reloadDelegate: MutableIntState
) {
  // The sync runs only when success is true and finishes before the refetch.
  if (success) withContext(Dispatchers.IO) { syncSubscriptionCall(api, token, company) }
  // The list is fetched on IO, but onCompanies runs on the caller's context.
  onCompanies(withContext(Dispatchers.IO) { ownedCompanies(api, token) })
  // Bump the reload counter before asking for a catalog refresh
  reloadDelegate.intValue++
  onCatalogRefresh()
}
