/*
 * Follows the same request-and-display pattern to start a subscription: it fetches a payment URL
 * off the main thread and always hands it to the in-app secure view, with no external-browser
 * branch.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.subscriptionFlow(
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
    // A failed request becomes an error message instead of propagating, so busy is still cleared
    // afterwards.
    runCatching {
        withContext(Dispatchers.IO) { api.createSubscriptionUrl(token, company.companyId) }
    }.onSuccess { url ->
        secureTitle.value = "Activar suscripción"
        secureUrl.value = url
    }.onFailure { error ->
        messageState.showMessage(errorState, error.message ?: "No se pudo abrir el pago.", true)
    }
    busy.value = false
}
