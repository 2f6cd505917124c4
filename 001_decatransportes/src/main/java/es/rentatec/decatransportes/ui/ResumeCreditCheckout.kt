/*
 * Asks the API to resume the company's credit checkout, identified only by the company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun resumeCreditCheckout(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) = api.resumeCompanyCreditCheckout(token, company.companyId)
