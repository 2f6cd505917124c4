/*
 * Replays a journaled planning request held in Compose state. When planningPending holds a JSON
 * object, its endpoint string and body object are unpacked. They are handed to
 * executePlanningMutation together with every session, lock and UI state holder received, with the
 * call flagged as a journal replay. With nothing queued, the function returns without touching any
 * state.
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
internal suspend fun planningPendingFlush(
    initialSession: SessionPayload, token: String, saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>, busy: MutableState<Boolean>,
    companyId: MutableState<Long>, currentQuoteIdentity: State<Triple<Long, Long, String>>,
    planningPending: MutableState<JSONObject?>, snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>, quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient,
    saveState: MutableState<String>, lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState, documents: MutableState<List<DecaDocument>>,
    databaseReadyCompanyId: MutableLongState, directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>, savedContractors: MutableState<List<SavedContractor>>,
    message: MutableState<String>, error: MutableState<Boolean>
) {
    // The value of a MutableState cannot be smart-cast, so it is copied to a local before the null
    // check, and both field reads below use this one snapshot.
    val pending = planningPending.value
    // A null entry means nothing is queued, so executePlanningMutation is not called and no state
    // changes.
    if (pending != null) {
        // The queued object must hold an endpoint key and an object under body. Otherwise
        // org.json's getString or getJSONObject throws JSONException before any request starts.
        // isPlanningJournal = true marks this as a journal replay, unlike vehicleTasksFlush, which
        // leaves that flag at the callee's default.
        executePlanningMutation(
            initialSession, token, saveMutex, planningJournalReady, busy, companyId,
            currentQuoteIdentity, planningPending, snapshotConflict, showSnapshotConflictDialog,
            lastSavedData, opsData, quoteAcceptanceInFlight, collaboratorTransferPaused, api,
            saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
            documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles,
            savedContractors, message, error,
            pending.getString("endpoint"),
            pending.getJSONObject("body"),
            isPlanningJournal = true
        )
    }
}
