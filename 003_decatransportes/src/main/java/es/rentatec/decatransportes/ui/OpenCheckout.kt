/*
 * Fetches the monthly checkout URL on the IO dispatcher and, on success, fills the secure title
 * and URL states; on failure it shows an error message instead. Busy is raised before the call and
 * cleared after either outcome.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openCheckout(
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
    runCatching { withContext(Dispatchers.IO) { monthlyCheckoutUrl(api, token, company) } }
        .onSuccess {
            secureTitle.value = "Activar suscripción"
            secureUrl.value = it
        }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true) }
    busy.value = false
}
