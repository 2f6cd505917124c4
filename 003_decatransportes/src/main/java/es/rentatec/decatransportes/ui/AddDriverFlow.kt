/*
 * Runs the add-driver action for the screen. It marks the screen busy and sends the request on the
 * IO dispatcher. On success it stores any invite link, shows the server message and hands every
 * shared save, reservation and reload state to reloadSafely. On failure it shows an error text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverActionResult
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Takes the whole set of screen states only so it can forward them to reloadSafely. It returns
 * nothing and reports back only through these states.
 */
private suspend fun addDriverFlow(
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
    companyId: MutableState<Long?>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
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
    // Set before the request starts, so the busy state covers the whole network call.
    busy.value = true
    // runCatching sends any exception thrown by the request to the failure branch. When the result
    // has an invite URL, driverInvite becomes a pair of the returned driver's email and that URL.
    // If the result has no driver, the typed email is used, for example (email, url).
    runCatching<DriverActionResult> { withContext(Dispatchers.IO) { addDriverRequest(api, token, company, name, dni, email) } }
        .onSuccess { result ->
            result.inviteUrl?.let { driverInvite.value = (result.driver?.email ?: email) to it }
            showMessage(message, error, result.message)
            // keepSavePaused = true is the only value chosen here; every other argument is a state
            // this function received.
            reloadSafely(
                scope = scope,
                snapshotConflict = snapshotConflict,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                busy = busy,
                message = message,
                error = error,
                databaseReadyCompanyId = databaseReadyCompanyId,
                companyId = companyId,
                lastSavedData = lastSavedData,
                opsData = opsData,
                saveMutex = saveMutex,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                token = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                reloadKey = reloadKey,
                keepSavePaused = true
            )
        }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo añadir el conductor.", true) }
    // Reached after both branches, so busy is cleared whether the request succeeded or failed.
    busy.value = false
}
