/*
 * Replays a planning mutation that was queued as JSON holding an endpoint string and a body
 * object. It hands that mutation to executePlanningMutation together with the session, token, save
 * mutex, API client and the screen's many state holders. Nothing is read back from that call, so
 * all effects travel through the passed holders. When the queue slot is empty, the function
 * returns without touching any state.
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

// Replays the queued planning mutation, if there is one.
private suspend fun flushPlanningPending(
    planningPending: MutableState<JSONObject?>,
    initialSession: SessionPayload?,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long>,
    currentQuoteIdentity: State<Triple<Long, Long, String?>>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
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
    savedVehicles: MutableState<List<SavedVehicle>?>,
    savedContractors: MutableState<List<SavedContractor>?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    // Copied into a local so the null check smart-casts, and so the endpoint and body below come
    // from the same queued object even if planningPending is reassigned meanwhile.
    val pending = planningPending.value
    if (pending != null) {
        // planningPending itself is also passed, which lets executePlanningMutation update the
        // queue slot. The endpoint and body are extracted before that call starts, so such a
        // change cannot affect them. getString and getJSONObject throw JSONException if either key
        // is missing or has the wrong type, and that exception propagates out of this suspend
        // function. This replay path always sets verifyAcceptedQuote to true.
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
            verifyAcceptedQuote = true,
        )
    }
}
