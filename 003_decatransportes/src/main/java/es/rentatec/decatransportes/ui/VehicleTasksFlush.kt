/*
 * Sends a vehicle-tasks change to the fixed vehicle_tasks.php endpoint. It forwards the caller's
 * JSON body to executePlanningMutation along with the session, token, save mutex and every Compose
 * state holder it receives. Unlike planningPendingFlush, it neither reads planningPending first
 * nor passes isPlanningJournal, so the callee's default for that flag applies.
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
 * body is the request payload for vehicle_tasks.php and is passed through unchanged. The remaining
 * parameters follow the order of executePlanningMutation's leading arguments so they can be
 * forwarded positionally.
 */
internal suspend fun vehicleTasksFlush(
    body: JSONObject, initialSession: SessionPayload, token: String, saveMutex: Mutex,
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
    // Arguments are positional, so any parameter added to or reordered in executePlanningMutation
    // must be mirrored here and in planningPendingFlush. The endpoint and body come right after
    // error, in the same slots the journal replay fills from its queued object.
    executePlanningMutation(
        initialSession, token, saveMutex, planningJournalReady, busy, companyId,
        currentQuoteIdentity, planningPending, snapshotConflict, showSnapshotConflictDialog,
        lastSavedData, opsData, quoteAcceptanceInFlight, collaboratorTransferPaused, api,
        saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
        documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles,
        savedContractors, message, error,
        "vehicle_tasks.php", body
    )
}
