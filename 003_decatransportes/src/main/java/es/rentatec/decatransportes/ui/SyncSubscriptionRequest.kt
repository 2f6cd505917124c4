/*
 * Syncs the company's subscription, then reloads the session with api.me, in that order, and
 * returns the sync's string result paired with the refreshed session.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

internal suspend fun syncSubscriptionRequest(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): Pair<String, TruckSession> = api.syncSubscription(token, company.companyId) to api.me(token)
