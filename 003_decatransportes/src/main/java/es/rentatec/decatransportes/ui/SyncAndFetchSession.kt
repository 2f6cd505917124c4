/*
 * Fetches the current session on the IO dispatcher, first syncing the company's subscription when
 * the payment succeeded.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncAndFetchSession(
    success: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): SessionPayload = withContext(Dispatchers.IO) {
    // Skipped when the payment was cancelled; the session is still fetched.
    if (success) {
        api.syncSubscription(token, company.companyId)
    }
    api.me(token)
}
