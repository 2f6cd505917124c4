/*
 * Sends a vehicle-task planning mutation by handing the caller's Compose state holders, session,
 * token and save mutex straight to executePlanningMutation, with only the endpoint fixed here as
 * vehicle_tasks.php. It counts as a first send because no retry argument is given, whereas
 * replayPlanningPendingMutation passes retry = true when it re-sends a stored entry through the
 * same helper and the same planningPending holder.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The expression body returns whatever executePlanningMutation returns. Each holder is passed as
 * the same object the caller owns, so any writes that helper makes to busy, saveState, message,
 * error or the other states land in the caller's own state. The body JSONObject is forwarded
 * exactly as the caller built it; nothing here checks or copies it before the send.
 */
internal suspend fun sendVehicleTaskMutation(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    planningPending: MutableState<JSONObject?>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    body: JSONObject,
) = executePlanningMutation(
    initialSession = initialSession,
    token = token,
    saveMutex = saveMutex,
    planningJournalReady = planningJournalReady,
    busy = busy,
    companyId = companyId,
    currentQuoteIdentity = currentQuoteIdentity,
    planningPending = planningPending,
    snapshotConflict = snapshotConflict,
    showSnapshotConflictDialog = showSnapshotConflictDialog,
    lastSavedData = lastSavedData,
    opsData = opsData,
    quoteAcceptanceInFlight = quoteAcceptanceInFlight,
    collaboratorTransferPaused = collaboratorTransferPaused,
    api = api,
    saveState = saveState,
    lastSavedTime = lastSavedTime,
    databaseSaveWarningShown = databaseSaveWarningShown,
    reservationView = reservationView,
    reservationRetryKey = reservationRetryKey,
    documents = documents,
    databaseReadyCompanyId = databaseReadyCompanyId,
    directoryReadyCompanyId = directoryReadyCompanyId,
    savedVehicles = savedVehicles,
    savedContractors = savedContractors,
    message = message,
    error = error,
    endpoint = "vehicle_tasks.php",
    body = body
)
