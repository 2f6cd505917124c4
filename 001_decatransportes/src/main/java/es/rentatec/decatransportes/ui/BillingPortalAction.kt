/*
 * Asks the API, on an IO thread, for a billing portal URL for the company. An externally managed
 * subscription URL opens in the desktop browser. Any other URL is published with a title through
 * the shared secure title and URL states for an embedded view. Failures go to the message and
 * error states, and the busy flag frames the whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.externalSubscriptionManagement
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BillingPortalAction(
    private val busyState: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val secureTitleState: MutableState<String>,
    private val secureUrlState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        busyState.value = true
        // runCatching keeps an API exception from escaping invoke, so the busy flag below is
        // cleared after both success and failure.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.createBillingPortalUrl(token, company.companyId)
            }
        }
        result.onSuccess { url ->
            // Externally managed subscriptions open in the system browser instead of the embedded view
            if (externalSubscriptionManagement(url)) {
                DesktopFiles.openUrl(url)
            } else {
                secureTitleState.value = "Facturación y suscripción"
                secureUrlState.value = url
            }
        }.onFailure { error ->
            showMessage(messageState, errorState, error.message ?: "No se pudo abrir la facturación.", error = true)
        }
        busyState.value = false
    }
}
