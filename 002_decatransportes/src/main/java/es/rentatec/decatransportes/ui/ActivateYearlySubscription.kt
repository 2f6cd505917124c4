/*
 * Fetches a "yearly" checkout URL on the IO dispatcher for a company and writes the Compose states
 * directly: the URL and title on success, an error message on failure, with busy raised meanwhile.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateYearlySubscription(busy: MutableState<Boolean>, api: TruckApiClient, token: String, company: TruckCompanyAccess, secureTitle: MutableState<String>, secureUrl: MutableState<String>, message: MutableState<String>, error: MutableState<Boolean>) {
    busy.value = true
    runCatching { withContext(Dispatchers.IO) { checkoutUrl(api, token, company, "yearly") } }.onSuccess {
        secureTitle.value = "Activar suscripción"
        secureUrl.value = it
    }.onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true) }
    // Cleared after either outcome, since runCatching absorbs the thrown error.
    busy.value = false
}
