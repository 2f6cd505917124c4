/*
 * Switches a driver's membership between active and inactive through the API on the IO dispatcher.
 * Only when that succeeds does it reload the screen's data through reloadSafely, handing over all
 * the save, reservation and reload state it needs. The busy flag frames the whole sequence. A
 * failure is reported through message and error, and no reload happens.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The parameters from scope onwards serve only reloadSafely. The membership is chosen by company
 * and d, and the call carries token.
 */
suspend fun driverStateChange(
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    d: DriverAccess,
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
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            // Both branches return a result whose message is shown, so a single onSuccess handles
            // deactivation and reactivation alike.
            if (d.active) {
                // An active driver is deactivated; the reason, null or not, goes with the call.
                val blockReason = reactivateDescription(d)
                // The driver is addressed by its membershipId within company.companyId.
                api.deactivateDriver(token, company.companyId, d.membershipId, blockReason)
            } else {
                // Drivers with active false are reactivated.
                api.reactivateDriver(token, company.companyId, d.membershipId)
            }
        }
    }.onSuccess { result ->
        showMessage(message, error, result.message)
        // Only a successful state change triggers this reload, and refreshVisibleState is set to
        // true here.
        reloadSafely(
            scope,
            snapshotConflict,
            showSnapshotConflictDialog,
            busy,
            message,
            error,
            databaseReadyCompanyId,
            companyId,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            reloadKey,
            refreshVisibleState = true
        )
    }.onFailure { caught ->
        showMessage(message, error, caught.message ?: "No se pudo cambiar el estado.", true)
    }
    // Busy is cleared after either outcome, since runCatching stops a thrown exception from
    // skipping this line.
    setBusy(busy, false)
}
