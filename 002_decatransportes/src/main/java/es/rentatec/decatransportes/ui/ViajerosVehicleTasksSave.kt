/*
 * Builds a suspend callback that saves vehicle task changes by sending a caller-supplied JSON body
 * to the fixed vehicle_tasks.php endpoint. The factory captures the session, token, save mutex and
 * the screen's state holders once. Each invocation forwards them, together with the given body, to
 * executePlanningMutation. Unlike the pending-flush callback, it passes no isRecovery argument, so
 * that parameter's default applies.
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
 * Callers supply only the request body. The endpoint and all state holders are fixed when the
 * factory builds the instance.
 */
internal fun interface ViajerosVehicleTasksSave {
    suspend operator fun invoke(body: JSONObject)
}

/**
 * The body is passed on as given, with no checks or copying here, so the caller must build it in
 * the shape vehicle_tasks.php expects. The holders are captured by reference, so each call works
 * with their current values rather than those at construction time.
 */
internal fun viajerosVehicleTasksSave(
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
    error: MutableState<Boolean>
) = ViajerosVehicleTasksSave { body ->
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
}
