/*
 * Requests an activation checkout URL for the company on the IO dispatcher and publishes either
 * that URL with a fixed title or an error message through the caller's Compose state holders.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activateSubscription(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    secureTitle: MutableState<String?>,
    secureUrl: MutableState<String?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>
) {
    busy.value = true
    // runCatching turns any exception from the call into the failure branch, so the busy flag is
    // cleared after success and failure alike.
    runCatching {
        withContext(Dispatchers.IO) { api.createActivationCheckoutUrl(token, company.companyId) }
    }.onSuccess { url ->
        secureTitle.value = "Activar suscripción"
        // Title and URL change only on success; on failure they keep their previous values.
        secureUrl.value = url
    }.onFailure { message.value = it.message ?: "No se pudo abrir el pago."; error.value = true }
    busy.value = false
}
