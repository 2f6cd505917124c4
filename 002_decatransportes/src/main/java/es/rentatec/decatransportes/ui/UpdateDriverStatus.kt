/*
 * Changes a driver's status on the server from an IO thread and shows the returned message. Only
 * on success does it call reloadSafely, passing along the screen's save, reservation and reload
 * states; a failure just shows an error message. busy stays true until the end either way.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Most parameters are only forwarded to reloadSafely; this function itself reads api, token,
 * company and driver and writes busy, messageState and error.
 */
internal suspend fun updateDriverStatus(
    busy: MutableState<Boolean>, api: DecaApiClient, token: String, company: CompanyAccess,
    driver: DriverAccess, messageState: MutableState<String>, error: MutableState<Boolean>,
    scope: CoroutineScope, snapshotConflict: MutableState<Boolean>, showSnapshotConflictDialog:
    MutableState<Boolean>, databaseReadyCompanyId: MutableLongState, companyId: MutableState<Long?>, lastSavedData:
    MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData?>, saveMutex: Mutex,
    saveState: MutableState<String>, lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState, reloadKey: MutableIntState
) {
    busy.value = true
    // Any exception, including one from changeDriverStatus, becomes a failure result rather than
    // escaping.
    val result = runCatching { withContext(Dispatchers.IO) { changeDriverStatus(api, token, company, driver) } }
    result.onSuccess { response ->
        showMessage(messageState, error, response.message)
        // The reload runs only after a successful change, once the message has been set.
        reloadSafely(
            scope, snapshotConflict, showSnapshotConflictDialog, busy, messageState, error,
            databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, api, token,
            saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
            reloadKey, true
        )
    }
    result.onFailure { viewError -> showMessage(messageState, error, viewError.message ?: "No se pudo cambiar el estado.", true) }
    busy.value = false
}
