/*
 * Wraps the replay of a queued planning mutation in a suspend callback. The factory captures the
 * session, token, save mutex and the screen's state holders. When the returned callback runs, it
 * reads the entry stored in planningPending. It then hands that entry's endpoint and body, with
 * every captured holder, to executePlanningMutation flagged as a recovery. Nothing is read or sent
 * until the callback is invoked.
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
 * A single-method interface lets the factory return a plain lambda, and callers can run it as
 * flush() through the operator invoke.
 */
internal fun interface ViajerosPlanningPendingFlush {
    suspend operator fun invoke()
}

/**
 * Every argument is captured by reference in the returned lambda, so planningPending is read when
 * the callback runs, not when the factory is called. The holders are forwarded unchanged, so
 * anything the mutation writes lands in the caller's own state.
 */
internal fun viajerosPlanningPendingFlush(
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
) = ViajerosPlanningPendingFlush {
    // With no pending entry, the callback returns at once, without touching any state or calling
    // the API, so invoking it when nothing is queued does nothing.
    val pending = planningPending.value ?: return@ViajerosPlanningPendingFlush
    // The pending object must hold a string under "endpoint" and an object under "body". If either
    // key is missing or has the wrong type, org.json throws a JSONException, which escapes the
    // callback before executePlanningMutation is reached.
    val endpoint = pending.getString("endpoint")
    val body = pending.getJSONObject("body")
    // isRecovery = true marks this call as a replay of a stored mutation. The vehicle-task save
    // leaves that parameter at its default.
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
        endpoint = endpoint,
        body = body,
        isRecovery = true
    )
}
