/*
 * After a checkout returns, syncs the subscription on success, reloads the session and shows a
 * matching message before handing off to reloadSafely. The busy flag brackets all of it: it is set
 * before the network work and cleared after either outcome. Most parameters exist only to be
 * passed on to reloadSafely.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private suspend fun applySubscriptionResult(
    busy: MutableState<Boolean>,
    success: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    // Set before the first suspension, so busy stays true for the whole sync and reload.
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) { syncSubscriptionAndLoadSession(success, api, token, company) }
    }.onSuccess { session ->
        companies.value = session.companies.filter { it.isOwner }
        val refreshed = companies.value.firstOrNull { it.companyId == companyId.value }
        // Example: success with the selected company found and subscriptionActive true gives the
        // confirmed text. Success with it missing or inactive gives the pending text. Non-success
        // gives the cancelled text.
        val text = when {
            success && refreshed?.subscriptionActive == true -> "Pago confirmado. Tu panel ya está activo."
            success -> "Pago recibido. Estamos confirmando la activación con Stripe."
            else -> "Pago cancelado. No se ha realizado ningún cargo."
        }
        showMessage(message, error, text)
        // Runs only on the success path, so a failed sync or session fetch triggers no reload.
        reloadSafely(scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey, true)
    }.onFailure {
        showMessage(message, error, it.message ?: "No se pudo actualizar la suscripción.", true)
    }
    // runCatching catches every Throwable, so busy is cleared after both outcomes.
    busy.value = false
}
