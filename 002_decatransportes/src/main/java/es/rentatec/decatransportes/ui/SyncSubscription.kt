/*
 * Syncs the company's subscription, then reloads the session with the same token, returning the
 * sync message with that session; failures reach the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

suspend fun syncSubscriptionAndMe(api: DecaApiClient, token: String, company: CompanyAccess): Pair<String, SessionPayload> {
    val message = api.syncSubscription(token, company.companyId)
    return message to api.me(token)
}
