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

// Re-sends the stored pending planning mutation, if there is one.
internal suspend fun replayPlanningPendingMutation(
    planningPending: MutableState<JSONObject?>,
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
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
) {
    // When planningPending holds null, nothing is sent and the function returns without touching
    // any state. The value is read once, so a change to planningPending while the mutation runs
    // does not alter what is replayed. A stored entry must carry a string "endpoint" and an object
    // "body"; org.json's getString and getJSONObject throw a JSONException when either key is
    // missing or has the wrong type, so a malformed entry fails here rather than being skipped.
    // The same planningPending holder is passed on, and retry = true sets this call apart from
    // a first send.
    planningPending.value?.let { pending ->
        executePlanningMutation(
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
            endpoint = pending.getString("endpoint"),
            body = pending.getJSONObject("body"),
            retry = true
        )
    }
}
