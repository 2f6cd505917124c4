/*
 * Asks the API, on the IO dispatcher, for the company's billing portal URL and exposes it or an
 * error through shared Compose state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openBilling(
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
    // Exceptions are captured rather than thrown, so the busy flag is always reset afterwards.
    runCatching {
        withContext(Dispatchers.IO) { api.createBillingPortalUrl(token, company.companyId) }
    }.onSuccess { url ->
        secureTitle.value = "Facturación y suscripción"
        secureUrl.value = url
    }.onFailure { message.value = it.message ?: "No se pudo abrir la facturación."; error.value = true }
    busy.value = false
}
