/*
 * Resumes a recovered checkout with the same API call and arguments as resumeCreditCheckout, keyed
 * only by the company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun resumeRecoveredCreditCheckout(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) = api.resumeCompanyCreditCheckout(token, company.companyId)
