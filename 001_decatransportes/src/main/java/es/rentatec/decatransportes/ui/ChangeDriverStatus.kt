/*
 * Sends the driver-status change request for one company. On success it shows the server's message
 * and reloads the screen's shared state through reloadSafely, which is why it takes so many state
 * holders. The busy flag stays raised for the whole call, including the reload.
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

internal suspend fun changeDriverStatus(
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
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    // Raised before the request, so the reload below runs while busy is still true; that is why it
    // passes allowBusy = true.
    busy.value = true
    runCatching {
        // The request runs on the IO dispatcher. Any exception it throws is captured by
        // runCatching and handled in onFailure rather than propagating.
        withContext(Dispatchers.IO) { setDriverActiveRequest(api, token, company, d) }
    }.onSuccess { result -> showMessage(message, error, result.message)
        // The reload only follows a successful change, so a failed request leaves the shown data
        // as it was.
        reloadSafely(scope,snapshotConflict,showSnapshotConflictDialog,busy,message,error,databaseReadyCompanyId,companyId,lastSavedData,opsData,saveMutex,quoteAcceptanceInFlight,collaboratorTransferPaused,api,token,saveState,lastSavedTime,databaseSaveWarningShown,reservationView,reservationRetryKey,reloadKey, allowBusy = true
        )}.onFailure { showMessage(
            message,
            error,
            it.message ?: "No se pudo cambiar el estado.",
            true
        ) }
    // Cleared after either branch, once reloadSafely has returned.
    busy.value = false
}
