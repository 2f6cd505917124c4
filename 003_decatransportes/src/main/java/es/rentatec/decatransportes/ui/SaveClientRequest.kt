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

// Forwards a confirmed client save, with the workspace state it needs, to saveClientConfirmed.
internal suspend fun saveClientRequest(
    initialSession: SessionPayload,
    token: String,
    clientSaveRequestIds: Map<String, Long>,
    busy: MutableState<Boolean>,
    clientSaveBusy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    planningJournalReady: MutableState<Boolean>,
    planningPending: MutableState<JSONObject>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    client: PassengerClient,
    requestId: String
): PassengerClient = saveClientConfirmed(
    initialSession,
    token,
    clientSaveRequestIds,
    busy,
    clientSaveBusy,
    databaseReadyCompanyId,
    companyId,
    snapshotConflict,
    planningJournalReady,
    planningPending,
    showSnapshotConflictDialog,
    lastSavedData,
    opsData,
    saveMutex,
    quoteAcceptanceInFlight,
    collaboratorTransferPaused,
    api,
    saveState,
    lastSavedTime,
    databaseSaveWarningShown,
    reservationView,
    reservationRetryKey,
    currentQuoteIdentity,
    savedContractors,
    message,
    error,
    clientOperationNeedsReview,
    client,
    requestId
)
