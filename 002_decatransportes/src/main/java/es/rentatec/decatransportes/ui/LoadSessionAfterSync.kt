/*
 * Optionally syncs the company's subscription, then fetches the session with the same token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

internal fun loadSessionAfterSync(
    success: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): SessionPayload {
    if (success) {
        api.syncSubscription(token, company.companyId)
    }
    // This runs after the sync call has returned, so the session is read after it.
    return api.me(token)
}
