/*
 * Requests a monthly checkout URL for the company on the IO dispatcher. On success, the title and
 * URL go into the secureTitle/secureUrl pair; on failure, the exception text or a fallback message
 * is reported as an error, and busy is held true for the whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateSubscriptionAction(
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
        withContext(Dispatchers.IO) { monthlyCheckoutUrl(api, token, company) }
    }.onSuccess { url ->
        secureTitle.value = "Activar suscripción"
        secureUrl.value = url
    }.onFailure { throwable ->
        showMessage(message, error, throwable.message ?: "No se pudo abrir el pago.", true)
    }
    // This line is reached after both outcomes, because runCatching holds the failure instead of
    // rethrowing it.
    busy.value = false
}
