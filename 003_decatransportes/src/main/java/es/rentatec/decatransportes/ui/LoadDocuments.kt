/*
 * Fetches one page of the company's documents synchronously on the calling thread.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDocument

fun loadDocuments(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): List<TruckDocument> {

    // The fixed paging arguments 0 and 100 mean a single page is returned, not every document.
    return api.documentsPage(token, company.companyId, 0, 100)

}
