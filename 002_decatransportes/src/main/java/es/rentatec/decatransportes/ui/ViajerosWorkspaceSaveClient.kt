/*
 * Forwards a confirmed client save to saveClientConfirmed, passing the session, token, save mutex,
 * API client and every workspace state holder by name. The only renaming is that the client
 * becomes localClient and the request id becomes opToken; every other argument keeps its name. The
 * same state objects are passed through, not copied values, so any changes saveClientConfirmed
 * makes to busy flags, snapshot-conflict flags, saved data, reservation state or messages are
 * visible to the caller. The PassengerClient it returns is returned unchanged.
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

import kotlin.Triple

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The requestId is passed as the operation token, so a caller that reuses a requestId passes the
 * same opToken again. Nothing here catches exceptions, so any failure from saveClientConfirmed
 * reaches the caller unchanged.
 */
private suspend fun saveClientConfirmedRequest(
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
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
): PassengerClient = saveClientConfirmed(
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
    localClient = client,
    opToken = requestId,
)
