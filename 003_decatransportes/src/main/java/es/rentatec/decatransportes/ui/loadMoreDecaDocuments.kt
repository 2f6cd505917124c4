/*
 * Fetches the next page of up to 100 documents for the company on the IO dispatcher and appends it
 * to the shared list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMoreDecaDocuments(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    documents: MutableState<List<TruckDocument>>
) {
    // The loaded count is the offset, so with 250 documents shown the request starts at 250.
    val page = withContext(Dispatchers.IO) { api.documentsPage(token, company.companyId, documents.value.size, 100) }
    // distinctBy keeps the first copy, so an already loaded document wins over a repeat in the new
    // page.
    documents.value = (documents.value + page).distinctBy { it.id }
}
