/*
 * Loads the next page of a company's documents and merges it into a Compose list state, so
 * repeated calls page forward.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshDecaDocuments(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    documents: MutableState<List<DecaDocument>>
) {
    // The offset is the current list size and the page size is 100, so with 250 documents loaded
    // the request starts at 250.
    val more = withContext(Dispatchers.IO) { api.documentsPage(token, company.companyId, documents.value.size, 100) }
    val merged = documents.value + more
    // Append the next page, keeping only the first document per id.
    documents.value = merged.distinctBy { it.id }
}
