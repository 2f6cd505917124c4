/*
 * Refreshes company and subscription state after a payment flow returns. A fresh session from
 * syncAndFetchSession is filtered to owned companies, a status message is chosen, and reloadSafely
 * reloads operations data. A failed fetch only shows an error.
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
import kotlinx.coroutines.sync.Mutex

private suspend fun refreshAfterPaymentReturn(
    success: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    companies: MutableState<List<CompanyAccess>>,
    companyId: MutableState<Long>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
    scope: CoroutineScope,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyForCompanyId: MutableLongState,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedAt: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationAlert: MutableState<CircuitReservationView?>,
    reservationReloadToken: MutableIntState,
    reloadToken: MutableIntState,
) {
    busy.value = true
    // Any exception from syncing or fetching the session goes to onFailure, which leaves
    // companies, the company selection and operations data untouched.
    runCatching { syncAndFetchSession(success, api, token, company) }
        .onSuccess { session ->
            companies.value = session.companies.filter(CompanyAccess::isOwner)
            // True only when the selected company is among the owned companies and its
            // subscriptionActive is true; if the company is missing, null compared with true gives
            // false.
            val active = companies.value.firstOrNull { it.companyId == companyId.value }?.subscriptionActive == true
            // Example: success true with an inactive or missing selected company gives the second
            // message, while success false gives the cancellation message whatever the
            // subscription state.
            showMessage(
                message, isError, if (success && active) "Pago confirmado. Tu panel ya está activo."
                else if (success) "Pago recibido. Estamos confirmando la activación con Stripe."
                else "Pago cancelado. No se ha realizado ningún cargo.",
            )
            // Reached only after a successful session refresh, so operations data is reloaded
            // against the updated company list.
            reloadSafely(
                scope,
                snapshotConflict,
                showSnapshotConflictDialog,
                busy,
                message,
                isError,
                databaseReadyForCompanyId,
                companyId,
                lastSavedData,
                opsData,
                saveMutex,
                quoteAcceptanceInFlight,
                collaboratorTransferPaused,
                api,
                token,
                saveState,
                lastSavedAt,
                databaseSaveWarningShown,
                reservationAlert,
                reservationReloadToken,
                reloadToken,
                true,
            )
        }
        .onFailure { error ->
            showMessage(message, isError, error.message ?: "No se pudo actualizar la suscripción.", true)
        }
    // Cleared after the success or failure branch finishes, ending the busy state set above.
    busy.value = false
}
