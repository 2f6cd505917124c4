/*
 * Cancels a credit checkout through the API, keyed by the company's id and the request id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun cancelCreditCheckout(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    requestId: String
) = api.cancelCreditCheckout(token, company.companyId, requestId)
