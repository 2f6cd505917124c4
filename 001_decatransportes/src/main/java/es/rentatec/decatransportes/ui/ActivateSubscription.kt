/*
 * Requests a monthly checkout URL for the company off the main thread. On success it sets the
 * secure-page title and URL; on failure it shows an error message.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateSubscription(
    setBusy: (Boolean) -> Unit,
    setSecureTitle: (String) -> Unit,
    setSecureUrl: (String?) -> Unit,
    setMessage: (String) -> Unit,
    setError: (Boolean) -> Unit,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) {
    setBusy(true)
    runCatching {
        withContext(Dispatchers.IO) { api.createCheckoutUrl(token, company.companyId, "monthly") }
    }.onSuccess { url ->
        setSecureTitle("Activar suscripción")
        setSecureUrl(url)
    }.onFailure { error ->
        showMessage(setMessage, setError, error.message ?: "No se pudo abrir el pago.", true)
    }
    // Cleared on both outcomes, since runCatching captures the error instead of throwing.
    setBusy(false)
}
