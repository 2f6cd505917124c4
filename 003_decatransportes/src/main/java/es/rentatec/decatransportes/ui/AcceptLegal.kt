/*
 * Forwards the session token and the company's id to the API's legal-acceptance call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun acceptLegal(api: DecaApiClient, token: String, company: CompanyAccess) =
    api.acceptLegal(token, company.companyId)
