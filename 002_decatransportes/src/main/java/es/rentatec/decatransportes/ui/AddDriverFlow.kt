/*
 * Runs the add-driver action from the UI. It marks the screen busy, calls addDriverAccess on the
 * IO dispatcher, and on success stores any invite link, shows the result's message and reloads the
 * company's data with showSuccess set. On failure it shows the exception's message, or a Spanish
 * fallback text, with the extra true flag. Most parameters are Compose state holders plus the save
 * mutex, passed straight through to reloadSafely.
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

internal suspend fun addDriverFlow(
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
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState
) {
    busy.value = true
    // runCatching routes any exception from the call into onFailure, so busy is still reset
    // afterwards.
    runCatching { withContext(Dispatchers.IO) { addDriverAccess(api, token, company, name, dni, email) } }
        .onSuccess { r ->
            r.inviteUrl?.let { driverInvite.value = (r.driver?.email ?: email) to it }
            showMessage(message, error, r.message)
            scope.reloadSafely(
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
                api,
                token,
                saveState,
                lastSavedTime,
                databaseSaveWarningShown,
                reservationView,
                reservationRetryKey,
                reloadKey,
                showSuccess = true
            )
        }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo añadir el conductor.", true) }
    // Reached after either branch, once reloadSafely has returned.
    busy.value = false
}
