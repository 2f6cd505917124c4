/*
 * Wraps saveClientConfirmed so that a confirmed client save starts from one client and one request
 * id plus the screen's shared state, and returns the PassengerClient that saveClientConfirmed
 * produces. The request-id map, the busy and conflict flags, the pending planning JSON, the saved
 * contractors list and the message and error holders are forwarded as the same objects. Any change
 * made to them during the save therefore lands in the state the caller observes. The Mutex also
 * comes from the caller rather than being created here, so any serialisation it gives depends on
 * each save path being handed the same instance.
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
 * The result is exactly saveClientConfirmed's return value, and any exception it throws reaches
 * the caller unchanged. Naming every argument keeps the Long and Boolean-state parameters from
 * being swapped. client and requestId come last but still bind by name.
 */
private suspend fun saveClientConfirmedAction(
    initialSession: SessionPayload,
    client: PassengerClient,
    requestId: String,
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
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>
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
    quoteAcceptanceInFlight = quoteAcceptanceInFlight,
    collaboratorTransferPaused = collaboratorTransferPaused,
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
