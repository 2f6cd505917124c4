/*
 * Fetches the document with the given previous id via canariasAwareDocument, scoped to the
 * company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun loadOriginalDocument(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    previousId: Long
) = api.canariasAwareDocument(token, company.companyId, previousId)
