package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSecureUrl(api: TruckApiClient, token: String, company: TruckCompanyAccess, secureUrlState: MutableState<String>) {
    // Only the fetch runs on IO. The branch below runs back on the caller's context, so the state
    // write and URL opening stay on the caller's thread.
    val url = withContext(Dispatchers.IO) { billingPortalUrlRequest(api, token, company) }
    // Externally managed subscriptions open in the system browser; otherwise the URL is kept for in-app display.
    if (externalSubscriptionManagement(url)) DesktopFiles.openUrl(url) else secureUrlState.value = url
}
