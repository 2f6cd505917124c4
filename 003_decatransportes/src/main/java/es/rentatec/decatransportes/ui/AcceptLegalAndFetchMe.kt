/*
 * Accepts the legal terms for the given company, then fetches the session with the same token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

suspend fun acceptLegalAndFetchMe(api: TruckApiClient, token: String, company: TruckCompanyAccess): TruckSession {
    // If this call throws, the session is never fetched.
    api.acceptLegal(token, company.companyId)
    return api.me(token)
}
