/*
 * Fetches a monthly checkout URL off the main thread and publishes it, with a fixed title, into
 * the given Compose states. Busy is held for the whole request and cleared after either outcome.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMonthlyCheckout(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    secureTitle: MutableState<String>,
    secureUrl: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            checkoutUrlMonthly(api, token, company)
        }
    }.onSuccess { url ->
        secureTitle.value = "Activar suscripción"
        secureUrl.value = url
    }.onFailure {
        // Only the failure path writes message and error; success leaves them untouched.
        showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true)
    }
    busy.value = false
}
