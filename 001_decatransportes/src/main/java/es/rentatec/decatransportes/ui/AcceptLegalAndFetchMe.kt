/*
 * Accepts the legal terms for one company, then fetches the session again; the class serves the
 * Deca client, the top-level function the truck client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

internal class AcceptLegalAndFetchMe(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
) {
    suspend operator fun invoke(): SessionPayload {
        // A failing acceptance throws before the session is read, so the caller gets the error and
        // no session.
        api.acceptLegal(token, company.companyId)
        return api.me(token)
    }
}

suspend fun acceptLegalAndFetchMe(api: TruckApiClient, token: String, company: TruckCompanyAccess): TruckSession {
    api.acceptLegal(token, company.companyId)
    return api.me(token)
}
