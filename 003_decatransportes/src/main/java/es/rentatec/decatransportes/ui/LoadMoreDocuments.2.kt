/*
 * Loads the next page of company documents and appends it to the shared list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadMoreDocuments(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    documents: MutableState<List<DecaDocument>>,
) {
    val next = withContext(Dispatchers.IO) {
        // Passes the number of documents already held and a page size of 100.
        api.documentsPage(token, company.companyId, documents.value.size, 100)
    }
    // Entries already loaded are kept when a page repeats an id.
    documents.value = (documents.value + next).distinctBy(DecaDocument::id)
}
