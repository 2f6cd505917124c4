/*
 * Loads the document whose id is linkedId, scoped to the company's id, through the API's
 * canariasAwareDocument call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument

private suspend fun loadLinkedDocument(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    linkedId: Long
): DecaDocument = api.canariasAwareDocument(token, company.companyId, linkedId)
