/*
 * Fetches one page of a company's documents through the API, at most 100 from the given offset.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument

private fun loadDocumentsPage(api: DecaApiClient, token: String, targetCompanyId: Long, offset: Int): List<DecaDocument> =
    api.documentsPage(token, targetCompanyId, offset, 100)
