/*
 * Reloads the session after a payment return, syncing the subscription first when the payment
 * succeeded. It then updates the Compose state: the owned companies, a status message and a reload
 * counter. busy stays true through the IO call and is cleared on both success and failure.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshSubscription(
    busy: MutableState<Boolean>,
    success: Boolean,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    companies: MutableState<List<TruckCompanyAccess>>,
    companyId: MutableState<Long?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            syncAndLoadSession(success, api, token, company)
        }
    }.onSuccess { session ->
        companies.value = session.companies.filter { it.isOwner }
        val refreshed = companies.value.firstOrNull { it.companyId == companyId.value }
        // An active subscription after success gives the confirmed message, success without one
        // gives the pending message, and no success gives the cancelled message.
        showMessage(
            message,
            error,
            if (success && refreshed?.subscriptionActive == true) "Pago confirmado. Tu panel ya está activo." else if (success) "Pago recibido. Estamos confirmando la activación con Stripe." else "Pago cancelado. No se ha realizado ningún cargo."
        )
        // Bumping the counter signals state readers to reload.
        reloadKey.intValue += 1
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudo actualizar la suscripción.", true)
    }
    busy.value = false
}
