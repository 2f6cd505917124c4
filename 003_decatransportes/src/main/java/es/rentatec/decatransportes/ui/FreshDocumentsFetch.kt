package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument

// Loads pages of 100 until `wanted` documents are reached or a short page ends the list.
suspend fun freshDocumentsFetch(wanted: Int, api: DecaApiClient, token: String, targetCompanyId: Long): List<DecaDocument> {
    val all = mutableListOf<DecaDocument>()
    var offset = 0
    // Can overshoot: wanted 150 fetches offsets 0 and 100, returning up to 200 documents.
    while (offset < wanted) {
        val page = api.documentsPage(token, targetCompanyId, offset, 100)
        all += page
        // A short page marks the end, avoiding a further empty request.
        if (page.size < 100) break
        offset += page.size
    }
    return all
}
