/*
 * Fetches the monthly checkout URL on the IO dispatcher. On success it fills secureTitle and
 * secureUrl, and on failure it sets message and error instead. The busy flag brackets the whole
 * call.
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
    secureTitle: MutableState<String?>,
    secureUrl: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        // Any exception thrown while fetching is captured by runCatching and sent to onFailure.
        withContext(Dispatchers.IO) { fetchMonthlyCheckoutUrl(api, token, company) }
    }.onSuccess { url ->
        secureTitle.value = "Activar suscripción"
        secureUrl.value = url
    }.onFailure { e ->
        message.value = e.message ?: "No se pudo abrir el pago."
        error.value = true
    }
    // Reset after both outcomes.
    busy.value = false
}
