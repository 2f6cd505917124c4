/*
 * Syncs the company's subscription, then reloads the session with the same token, returning the
 * sync message paired with the refreshed payload.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

suspend fun syncSubscriptionPair(api: DecaApiClient, token: String, company: CompanyAccess): Pair<String, SessionPayload> {
    val message = api.syncSubscription(token, company.companyId)
    val refreshed = api.me(token)
    return message to refreshed
}
