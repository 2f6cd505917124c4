/*
 * Sends one company's acceptance of the legal terms to the API by its company id and returns the
 * string the client gives back.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun acceptLegalForCompany(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): String = api.acceptLegal(token, company.companyId)
