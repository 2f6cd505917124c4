/*
 * Fetches the current session, first asking the server to sync the company's subscription, but
 * only when the payment succeeded.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

private suspend fun syncSubscriptionAndLoadSession(
    success: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): SessionPayload {
    // If syncSubscription throws, me is never called.
    if (success) api.syncSubscription(token, company.companyId)
    return api.me(token)
}
