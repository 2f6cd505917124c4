/*
 * Packages the planning save step as a reusable suspend callback of type (String, JSONObject) ->
 * Unit. The constructor captures a session, a token, a mutex, an API client and many Compose state
 * holders once. Each call then forwards all of them, along with the endpoint and JSON body it
 * receives, to executePlanningMutation. Because holders rather than their values are captured,
 * that function reads the state current at call time, and its writes reach any composable
 * observing the same holders.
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
 * initialSession, token, saveMutex and api are plain values fixed at construction, so a later
 * change of token reaches this object only if a new instance is built. currentQuoteIdentity is a
 * read-only State, so it can be read through this object but not replaced. Every other holder is
 * mutable. As a private top-level class, it can be referenced only from inside this file.
 */
private class PlanningSaveAction(
    private val initialSession: SessionPayload,
    private val token: String,
    private val saveMutex: Mutex,
    private val planningJournalReady: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String?>?>,
    private val planningPending: MutableState<JSONObject?>,
    private val snapshotConflict: MutableState<Boolean>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>?>,
    private val databaseReadyCompanyId: MutableLongState,
    private val directoryReadyCompanyId: MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
) : suspend (String, JSONObject) -> Unit {
    // As a suspend override, invoke can be called only from a coroutine or another suspend
    // function, and it stays suspended for as long as executePlanningMutation does. endpoint and
    // body are the only inputs that change from one call to the next.
    override suspend fun invoke(endpoint: String, body: JSONObject) {
        // Every argument is passed by name, so the several same-typed holders, such as the
        // MutableState<Boolean> flags, cannot be swapped by position. A new constructor field must
        // also be added here. Exceptions thrown by the callee reach the caller unchanged.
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
            endpoint = endpoint,
            body = body,
        )
    }
}
