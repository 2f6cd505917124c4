/*
 * Refreshes the owner's subscription state after returning from checkout, running the session sync
 * on the IO dispatcher and publishing results through Compose state holders. The working flag is
 * set before the call and reset after it. On success the company list is narrowed to owned
 * companies, a message is picked from the checkout outcome, and the reload key is bumped. On
 * failure an error message is shown and the reload key is left unchanged.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSubscription(
    working: MutableState<Boolean>,
    fromCheckout: Boolean,
    api: TruckApiClient,
    accessToken: String,
    selectedCompany: TruckCompanyAccess,
    companies: MutableState<List<TruckCompanyAccess>>,
    selectedCompanyId: MutableState<Long>,
    notice: MutableState<String>,
    workspaceError: MutableState<Boolean>,
    reloadKey: MutableIntState,
) {
    working.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            syncAndLoadSession(fromCheckout, api, accessToken, selectedCompany)
        }
    }.onSuccess { refreshed ->
        companies.value = refreshed.companies.filter { it.isOwner }
        val company = companies.value.firstOrNull { it.companyId == selectedCompanyId.value }
        showMessage(
            notice,
            workspaceError,
            when {
                // With fromCheckout true, an active selected company gives the confirmed message,
                // while an inactive or missing one gives the pending message; fromCheckout false
                // gives the cancelled message.
                fromCheckout && company?.subscriptionActive == true ->
                    "Pago confirmado. Tu panel ya está activo."

                fromCheckout ->
                    "Pago recibido. Estamos confirmando la activación con Stripe."

                else ->
                    "Pago cancelado. No se ha realizado ningún cargo."
            },
        )
        // Changing the key makes anything keyed on it run again.
        reloadKey.intValue += 1
    }.onFailure { error ->
        showMessage(
            notice,
            workspaceError,
            error.message ?: "No se pudo actualizar la suscripción.",
            isError = true,
        )
    }
    // Reached after either branch, because runCatching holds the failure instead of rethrowing it.
    working.value = false
}
