/*
 * Syncs the company's subscription, then reloads the session with the same token. It returns the
 * server message paired with the fresh session, and any exception propagates to the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload

internal class SyncSubscriptionRequest(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess
) {
    suspend operator fun invoke(): Pair<String, SessionPayload> {
        val message = api.syncSubscription(token, company.companyId)
        val nextSession = api.me(token)
        return message to nextSession
    }
}
