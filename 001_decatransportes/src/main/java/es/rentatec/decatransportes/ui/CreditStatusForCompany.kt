/*
 * Looks up one company's credit status by passing the token and that company's id to the API
 * client, returning the client's CreditStatus unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun creditStatusForCompany(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): CreditStatus = api.creditStatus(token, company.companyId)
