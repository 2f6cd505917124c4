/*
 * Fetches the company's billing portal URL on the IO dispatcher, then decides where it opens. URLs
 * that externalSubscriptionManagement accepts are opened through DesktopFiles.openUrl; any other
 * URL fills the secureTitle/secureUrl pair. Failures become an error message, and busy is set for
 * the duration.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openBillingPortalAction(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    secureTitle: MutableState<String>,
    secureUrl: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) { billingPortalUrlRequest(api, token, company) }
    }.onSuccess { url ->
        if (externalSubscriptionManagement(url)) DesktopFiles.openUrl(url)
        else {
            // Only this branch writes the secure-view state, so an externally opened URL leaves
            // any earlier secureTitle and secureUrl as they were.
            secureTitle.value = "Facturación y suscripción"
            secureUrl.value = url
        }
    }.onFailure { throwable ->
        showMessage(message, error, throwable.message ?: "No se pudo abrir la facturación.", true)
    }
    busy.value = false
}
