/*
 * Requests a billing-portal URL for the selected company on the IO dispatcher, then sends it
 * either to the system browser or to the in-app secure view by setting the shared title and URL
 * states. A failure is shown through the message state as an error instead. The busy flag is set
 * before the request and cleared after it.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.billingPortalFlow(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    secureTitle: MutableState<String>,
    secureUrl: MutableState<String>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    busy.value = true
    // runCatching absorbs any exception from the request, so a failed call still reaches the busy
    // reset at the end.
    runCatching {
        withContext(Dispatchers.IO) { api.createBillingPortalUrl(token, company.companyId) }
    }.onSuccess { url ->
        // Externally managed subscriptions open in the system browser, the rest in the in-app secure view
        if (externalSubscriptionManagement(url)) {
            DesktopFiles.openUrl(url)
        } else {
            secureTitle.value = "Facturación y suscripción"
            secureUrl.value = url
        }
    }.onFailure { error ->
        messageState.showMessage(errorState, error.message ?: "No se pudo abrir la facturación.", true)
    }
    busy.value = false
}
