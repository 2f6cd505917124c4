/*
 * Runs the add-driver action from start to finish. It marks the screen busy, sends the request on
 * the IO dispatcher, and reports the outcome through the shared message and error states. On
 * success, it records any invite link and hands every screen state it received to reloadSafely. On
 * failure, it shows the exception's message, or a Spanish fallback when the exception has none.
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

internal suspend fun CoroutineScope.addDriverFlow(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    name: String,
    dni: String,
    email: String,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    busy.value = true
    // Exceptions from the request are caught here instead of propagating, so a failed call still
    // reaches the busy reset below. On success, driverInvite gets an (email, invite URL) pair. The
    // pair prefers the email the server returned over the typed one. driverInvite is left
    // unchanged when no URL comes back.
    runCatching { withContext(Dispatchers.IO) { requestAddDriver(api, token, company, name, dni, email) } }
        .onSuccess { res ->
            if (res.inviteUrl != null) driverInvite.value = (if (res.driver?.email != null) res.driver.email else email) to res.inviteUrl
            // The server's message is shown whether or not an invite URL was returned.
            showMessage(message, error, res.message)
            // The reload is started only after a successful add. After a failure, the current data
            // stays as it is.
            reloadSafely(scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey, true)
        }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo añadir el conductor.", true) }
    busy.value = false
}
