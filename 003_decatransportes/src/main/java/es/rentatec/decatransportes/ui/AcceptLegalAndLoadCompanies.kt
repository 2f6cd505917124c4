/*
 * Records legal acceptance for one company, then fetches the company list and passes it to a
 * callback; both API calls run on Dispatchers.IO.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun acceptLegalAndLoadCompanies(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    onCompanies: (List<TruckCompanyAccess>) -> Unit,
) {

    withContext(Dispatchers.IO) { acceptLegalTerms(api, token, company) }

    // Runs only after acceptance returns; if either call throws, onCompanies is never invoked.
    val companies = withContext(Dispatchers.IO) { loadOwnedCompanies(api, token) }

    onCompanies(companies)

}
