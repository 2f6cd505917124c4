package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Accepts the legal terms for the company, then reports the refreshed list of owned companies.
suspend fun loadCompanies(onCompanies: (List<CompanyAccess>) -> Unit, api: DecaApiClient, token: String, company: CompanyAccess) {
    // Acceptance must finish before me() so the list reflects it; if it throws, onCompanies is
    // never called.
    withContext(Dispatchers.IO) { api.acceptLegal(token, company.companyId) }
    // The callback runs after withContext returns, on the caller's dispatcher rather than IO.
    onCompanies(withContext(Dispatchers.IO) { api.me(token).companies.filter { it.isOwner } })
}
