/*
 * Gathers a company's documents by requesting pages of 100 until the wanted count is reached or a
 * short page shows that none remain.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument

internal fun fetchFreshDocuments(
    wanted: Int,
    api: DecaApiClient,
    token: String,
    targetCompanyId: Long
): List<DecaDocument> {
    return buildList {
        var offset = 0
        // The result is not trimmed to wanted: wanted 150 fetches offsets 0 and 100, returning up
        // to 200, while wanted 0 or less fetches nothing.
        while (offset < wanted) {
            val page = api.documentsPage(
                token = token,
                companyId = targetCompanyId,
                offset = offset,
                limit = 100
            )
            addAll(page)
            // A page under 100 means the server has none left; wanted 300 with pages of 100, 100
            // and 40 stops at 240.
            if (page.size < 100) break
            offset += page.size
        }
    }
}
