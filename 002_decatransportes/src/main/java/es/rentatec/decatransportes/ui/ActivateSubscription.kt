/*
 * Opens payment for a company's subscription: the checkout URL is fetched on the IO dispatcher
 * and, on success, stored with a title; any failure becomes an error message instead.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateSubscription(busy: MutableState<Boolean>, api: TruckApiClient, token: String, company: TruckCompanyAccess, secureTitle: MutableState<String>, secureUrl: MutableState<String?>, message: MutableState<String>, error: MutableState<Boolean>) {
    setBusy(busy, true)
    runCatching { withContext(Dispatchers.IO) { checkoutUrlFor(api, token, company) } }.onSuccess {
        setTitle(secureTitle, "Activar suscripción")
        setUrl(secureUrl, it)
    }.onFailure { showMessage(message, error, it.message ?: "No se pudo abrir el pago.", true) }
    // Reached on success or failure, because runCatching catches the thrown error.
    setBusy(busy, false)
}
