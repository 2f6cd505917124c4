/*
 * Runs two blocking calls in order, syncSubscription for the company's id and then me, and returns
 * the sync message paired with the session; a throw from either call propagates.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

internal class SyncSubscriptionAndMe(
    private val api: TruckApiClient,
    private val token: String,
    private val company: TruckCompanyAccess,
) {
    fun run(): Pair<String, TruckSession> {
        val msg = api.syncSubscription(token, company.companyId)
        val session = api.me(token)
        return msg to session
    }
}
