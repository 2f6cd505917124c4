/*
 * Loads a company's documents in pages of 100: the suspend overload asks only for the first page,
 * while the other keeps paging until it has requested at least wanted documents.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument

private suspend fun fetchDocuments(
    api: DecaApiClient,
    sessionToken: String,
    targetCompanyId: Long
) = api.documentsPage(sessionToken, targetCompanyId, 0, 100)

private fun fetchDocuments(wanted: Int, api: DecaApiClient, token: String, companyId: Long): List<DecaDocument> {
    val out = mutableListOf<DecaDocument>()
    var offset = 0
    while (offset < wanted) {
        val page = api.documentsPage(token, companyId, offset, 100)
        out.addAll(page)
        // A page shorter than 100 means nothing is left; wanted 250 requests offsets 0, 100 and
        // 200, and may return up to 300.
        if (page.size < 100) break
        offset += page.size
    }
    return out
}
