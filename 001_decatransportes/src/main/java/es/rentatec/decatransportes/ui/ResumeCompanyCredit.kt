/*
 * Asks the API to resume the selected company's credit checkout, passing only its id, and returns
 * the result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditResumeResult
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun resumeCompanyCredit(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): CreditResumeResult = api.resumeCompanyCreditCheckout(token, company.companyId)
