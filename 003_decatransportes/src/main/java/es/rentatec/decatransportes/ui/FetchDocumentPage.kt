/*
 * Requests the next page of up to 100 documents for a company.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument

fun fetchDocumentPage(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    documents: MutableState<List<TruckDocument>>,
): List<TruckDocument> {
    // The offset is the number of documents already loaded, so with 200 in the list the request
    // starts at item 200. The list is only read here, and the caller must append the result.
    return api.documentsPage(
        token = token,
        companyId = company.companyId,
        offset = documents.value.size,
        limit = 100,
    )
}
