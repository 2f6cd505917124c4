/*
 * Fetches a company's billing portal URL off the main thread, then either opens it through
 * DesktopFiles or hands it to the caller's state for in-app display.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openBillingPortal(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    secureUrl: MutableState<String?>,
) {
    // The blocking fetch runs on the IO dispatcher; if it throws, neither branch below runs.
    val url = withContext(Dispatchers.IO) { fetchBillingPortalUrl(api, token, company) }
    // Externally managed subscriptions open in the system browser; others are shown in-app.
    if (externalSubscriptionManagement(url)) {
        DesktopFiles.openUrl(url)
    } else {
        // Setting this state is the only signal the caller gets.
        secureUrl.value = url
    }
}
