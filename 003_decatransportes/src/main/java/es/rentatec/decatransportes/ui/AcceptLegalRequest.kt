/*
 * Accepts the legal terms for one company, then fetches the session again so the caller gets the
 * companies as they stand after acceptance.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

internal suspend fun acceptLegalRequest(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): SessionPayload {
    // If this call throws, the session fetch below is skipped and the exception reaches the
    // caller.
    api.acceptLegal(token, company.companyId)
    return api.me(token)
}
