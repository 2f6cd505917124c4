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

/**
 * Saves pending edits for the current company, then switches to target only if that save did not
 * throw. On failure the company and its working state stay as they were.
 */
@Suppress("LongParameterList", "CognitiveComplexMethod", "TooGenericExceptionCaught")
internal suspend fun viajerosWorkspaceCompanySwitchSave(
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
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
    busy.value = true
    // Any throwable from the flush is caught here, so a failed save reaches onFailure rather than
    // the caller.
    runCatching {
        // Only flush when the database is ready for the current company
        if (databaseReadyCompanyId.longValue == companyId.value) {
            // sourceCompanyId is read before companyId changes, so the flush writes to the company
            // being left. If the database is not ready for this company, nothing is flushed and
            // the switch still goes ahead.
            viajerosWorkspaceFlushLatest(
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
                sourceCompanyId = companyId.value,
            )
        }
    }.onSuccess {
        companyId.value = target.companyId
        // Per-company selections are cleared so the new company does not inherit the previous
        // one's pending service, draft or revision. 0L marks no pending id.
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
    }.onFailure {
        saveState.value = "error"
        viajerosWorkspaceShowMessage(
            message = message,
            error = error,
            text = "Guarda los cambios pendientes antes de cambiar de empresa.",
            asError = true,
        )
    }
    // Reached after either outcome, so a failed save still clears the busy flag.
    busy.value = false
}
