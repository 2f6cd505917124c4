/*
 * Accepts the legal terms for the company, then fetches the session payload with the same token;
 * if acceptLegal throws, me is never called.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

private class AcceptLegalAndLoadSession(private val api: DecaApiClient, private val token: String, private val company: CompanyAccess) {

    suspend operator fun invoke(): SessionPayload {
        api.acceptLegal(token, company.companyId)
        return api.me(token)
    }

}
