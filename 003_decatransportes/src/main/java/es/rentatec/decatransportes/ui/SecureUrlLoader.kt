/*
 * Requests a billing portal URL for the company on a background thread, then either opens it in
 * the desktop browser or publishes it through the shared Compose state for in-app display.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecureUrlLoader(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val secureUrl: MutableState<String?>,
) {
    suspend fun run() {
        // Only the network call moves to the IO dispatcher; withContext then resumes on the
        // caller's context, so the state write below happens there.
        val url = withContext(Dispatchers.IO) {
            api.createBillingPortalUrl(token, company.companyId)
        }
        // Externally managed subscriptions open in the browser; others are shown in-app.
        if (externalSubscriptionManagement(url)) {
            DesktopFiles.openUrl(url)
        } else {
            secureUrl.value = url
        }
    }
}
