/*
 * Fetches the billing portal URL on the IO dispatcher and, on success, sets secureTitle and
 * secureUrl for the UI to show. A failure shows an error message instead. busy is set before the
 * call and cleared afterwards in both cases.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpenBillingPortal(
    private val busy: MutableState<Boolean>,
    private val api: TruckApiClient,
    private val token: String,
    private val company: TruckCompanyAccess,
    private val secureTitle: MutableState<String>,
    private val secureUrl: MutableState<String>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
) {
    suspend fun run() {
        busy.value = true
        // runCatching also catches CancellationException, so a cancelled call is reported through
        // onFailure and is not rethrown.
        runCatching { withContext(Dispatchers.IO) { billingPortalUrl(api, token, company) } }
            .onSuccess { url ->
                secureTitle.value = "Facturación y suscripción"
                secureUrl.value = url
            }
            .onFailure { showMessage(message, error, it.message ?: "No se pudo abrir la facturación.", true) }
        busy.value = false
    }
}
