/*
 * Requests a subscription checkout URL for the company off the main thread. On success it sets the
 * secure title and URL states so the UI can show the payment page. On failure it reports the
 * exception message, or a fallback text, as an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubscriptionActivationAction(
    private val busyState: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val secureTitleState: MutableState<String>,
    private val secureUrlState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        busyState.value = true
        val result = runCatching {
            // Only the network call runs on Dispatchers.IO, and the state writes afterwards happen
            // back in the caller's context.
            withContext(Dispatchers.IO) {
                api.createSubscriptionCheckoutUrl(token, company.companyId)
            }
        }
        result.onSuccess { url ->
            secureTitleState.value = "Activar suscripción"
            secureUrlState.value = url
        }.onFailure { error ->
            showMessage(messageState, errorState, error.message ?: "No se pudo abrir el pago.", error = true)
        }
        busyState.value = false
    }
}
