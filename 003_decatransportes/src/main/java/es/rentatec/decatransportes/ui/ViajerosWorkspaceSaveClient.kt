/*
 * Defines saveClient as a thin entry point that passes every argument unchanged to
 * saveClientConfirmed. The caller supplies the workspace's shared Compose state holders (busy
 * flags, save state, messages, planning and reservation state), the save mutex, the API client and
 * the token. Because the callee receives these same objects rather than copies of their values,
 * whatever it writes is seen by the rest of the workspace. The client and requestId identify the
 * save, and clientSaveRequestIds is a mutable map the callee can update in place.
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
 * The expression body returns whatever saveClientConfirmed returns. Arguments are passed by name,
 * so the many same-typed parameters, such as the several MutableState<Boolean> flags, cannot be
 * swapped silently if the order in either signature changes. saveMutex is a parameter here in the
 * same way as in finalizeService, so the caller decides which Mutex the two save paths receive.
 */
internal suspend fun saveClient(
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
    lastSavedData: MutableState<PassengerOpsData?>,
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
    clientOperationNeedsReview: MutableState<Boolean>,
    client: PassengerClient,
    requestId: String
) = saveClientConfirmed(
    initialSession = initialSession, token = token, clientSaveRequestIds = clientSaveRequestIds,
    busy = busy, clientSaveBusy = clientSaveBusy, databaseReadyCompanyId = databaseReadyCompanyId,
    companyId = companyId, snapshotConflict = snapshotConflict,
    planningJournalReady = planningJournalReady, planningPending = planningPending,
    showSnapshotConflictDialog = showSnapshotConflictDialog, lastSavedData = lastSavedData,
    opsData = opsData, saveMutex = saveMutex, quoteAcceptanceInFlight = quoteAcceptanceInFlight,
    collaboratorTransferPaused = collaboratorTransferPaused, api = api, saveState = saveState,
    lastSavedTime = lastSavedTime, databaseSaveWarningShown = databaseSaveWarningShown,
    reservationView = reservationView, reservationRetryKey = reservationRetryKey,
    currentQuoteIdentity = currentQuoteIdentity, savedContractors = savedContractors,
    message = message, error = error, clientOperationNeedsReview = clientOperationNeedsReview,
    client = client, requestId = requestId
)
