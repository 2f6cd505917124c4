/*
 * Switches the active company after trying to save pending edits. A busy flag brackets the work,
 * and flushLatest runs only when the loaded database matches the current company. If that step
 * completes, the company id changes and pending service, draft and revision state is cleared. If
 * it throws, the company stays the same, the save state becomes error and a message asks the user
 * to save first.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.sync.Mutex

internal suspend fun switchCompanyFlush(
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    target: CompanyAccess,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    // busy is cleared at the end on both the success and the failure path, because runCatching
    // captures any exception thrown by flushLatest.
    busy.value = true
    runCatching {
        // Pending edits are only flushed when the loaded database belongs to the current company.
        if (databaseReadyCompanyId.value == companyId.value) {
            // saveCompanyId is read before the switch, so the flush saves under the company being
            // left, not the target.
            flushLatest(
                snapshotConflict = snapshotConflict,
                companyId = companyId,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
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
                saveCompanyId = companyId.value,
            )
        }
    }.onSuccess {
        // This also runs when the flush was skipped because the database belonged to another
        // company, so the switch then goes ahead without saving.
        companyId.value = target.companyId
        // Zero and null here mean no pending service is carried over into the new company.
        pendingDecaServiceId.value = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
    }.onFailure {
        // companyId is left untouched on this path, so the user stays on the current company with
        // their unsaved edits.
        saveState.value = "error"
        showMessage(message, error, "Guarda los cambios pendientes antes de cambiar de empresa.", true)
    }
    busy.value = false
}
