/*
 * Wraps a single call to saveClientConfirmed, handing it the client, the request id, the session
 * and token, the API client, the save mutex and the Compose state holders listed in its signature.
 * Each holder is passed as the same object the caller holds, so any value saveClientConfirmed
 * assigns to busy, saveState, message, error, opsData or the others is seen by any code reading
 * those holders, with no copying back. The function is suspend, so it must run inside a coroutine
 * and stays suspended for as long as the save call does.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Passes the workspace state to saveClientConfirmed for the given client and request id.
 */
private suspend fun confirmSavedClient(
    client: PassengerClient,
    requestId: String,
    initialSession: SessionPayload,
    token: String,
    clientSaveRequestIds: MutableMap<String, Long>,
    busy: MutableState<Boolean>,
    clientSaveBusy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    planningJournalReady: MutableState<Boolean>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>
): PassengerClient? {
    // Arguments are given by name, so their order here need not match the parameter order of
    // saveClientConfirmed, and client and requestId coming last has no effect. The nullable
    // PassengerClient result is returned unchanged, so whatever a null means there is what callers
    // of this function get. A new parameter of saveClientConfirmed without a default would have to
    // be added both to this signature and to this call.
    return saveClientConfirmed(
        initialSession = initialSession,
        token = token,
        clientSaveRequestIds = clientSaveRequestIds,
        busy = busy,
        clientSaveBusy = clientSaveBusy,
        databaseReadyCompanyId = databaseReadyCompanyId,
        companyId = companyId,
        snapshotConflict = snapshotConflict,
        planningJournalReady = planningJournalReady,
        planningPending = planningPending,
        showSnapshotConflictDialog = showSnapshotConflictDialog,
        lastSavedData = lastSavedData,
        opsData = opsData,
        saveMutex = saveMutex,
        api = api,
        saveState = saveState,
        lastSavedTime = lastSavedTime,
        databaseSaveWarningShown = databaseSaveWarningShown,
        reservationView = reservationView,
        reservationRetryKey = reservationRetryKey,
        currentQuoteIdentity = currentQuoteIdentity,
        savedContractors = savedContractors,
        message = message,
        error = error,
        clientOperationNeedsReview = clientOperationNeedsReview,
        client = client,
        requestId = requestId
    )
}
