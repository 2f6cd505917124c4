/*
 * Syncs the company's subscription only when success is true, then fetches and returns the current
 * session for the token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

internal suspend fun syncAndLoadSession(success: Boolean, api: TruckApiClient, token: String, company: TruckCompanyAccess): TruckSession {
    if (success) api.syncSubscription(token, company.companyId)
    return api.me(token)
}
