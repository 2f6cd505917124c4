/*
 * Replays a planning mutation held as JSON in planningPendingState. It does this by handing the
 * stored endpoint and body to executePlanningMutation with queueOnline set to true. The session,
 * token, mutex, API client and every shared Compose state holder are passed straight through.
 * planningPendingState itself is among them, so executePlanningMutation receives the same holder
 * this function read from. When nothing is pending, the function returns at once and touches no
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

/**
 * This is a suspend function, so it must run inside a coroutine and suspends for as long as
 * executePlanningMutation does. saveMutex is only passed on and is not locked here. token arrives
 * as executePlanningMutation's initialToken.
 */
private suspend fun planningPendingSync(
    planningPendingState: MutableState<JSONObject?>,
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReadyState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    companyIdState: MutableState<Long>,
    currentQuoteIdentityState: State<Triple<Long, Long, String>>,
    snapshotConflictState: MutableState<Boolean>,
    showSnapshotConflictDialogState: MutableState<Boolean>,
    lastSavedDataState: MutableState<PassengerOpsData>,
    opsDataState: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlightState: MutableState<Boolean>,
    collaboratorTransferPausedState: MutableState<Boolean>,
    api: DecaApiClient,
    saveStateState: MutableState<String>,
    lastSavedTimeState: MutableState<String>,
    databaseSaveWarningShownState: MutableState<Boolean>,
    reservationViewState: MutableState<CircuitReservationView?>,
    reservationRetryKeyState: MutableIntState,
    documentsState: MutableState<List<DecaDocument>>,
    databaseReadyCompanyIdState: MutableLongState,
    directoryReadyCompanyIdState: MutableLongState,
    savedVehiclesState: MutableState<List<SavedVehicle>>,
    savedContractorsState: MutableState<List<SavedContractor>>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>
) {
    // The pending value is read once at this point. A null returns immediately. A later write to
    // the holder during the call does not change the endpoint and body already taken from this
    // object.
    val pending = planningPendingState.value ?: return
    // The pending object must hold an "endpoint" and a "body" JSON object. The org.json getters
    // throw JSONException when a key is absent or a value cannot be converted, and that exception
    // escapes to the caller before executePlanningMutation runs. For example,
    // {"endpoint":"a","body":{}} yields endpoint "a" and an empty body object. getString also
    // coerces a non-string value, such as a number, to its text form.
    executePlanningMutation(
        initialSession = initialSession,
        initialToken = token,
        saveMutex = saveMutex,
        planningJournalReadyState = planningJournalReadyState,
        busyState = busyState,
        companyIdState = companyIdState,
        currentQuoteIdentityState = currentQuoteIdentityState,
        planningPendingState = planningPendingState,
        snapshotConflictState = snapshotConflictState,
        showSnapshotConflictDialogState = showSnapshotConflictDialogState,
        lastSavedDataState = lastSavedDataState,
        opsDataState = opsDataState,
        quoteAcceptanceInFlightState = quoteAcceptanceInFlightState,
        collaboratorTransferPausedState = collaboratorTransferPausedState,
        api = api,
        saveStateState = saveStateState,
        lastSavedTimeState = lastSavedTimeState,
        databaseSaveWarningShownState = databaseSaveWarningShownState,
        reservationViewState = reservationViewState,
        reservationRetryKeyState = reservationRetryKeyState,
        documentsState = documentsState,
        databaseReadyCompanyIdState = databaseReadyCompanyIdState,
        directoryReadyCompanyIdState = directoryReadyCompanyIdState,
        savedVehiclesState = savedVehiclesState,
        savedContractorsState = savedContractorsState,
        messageState = messageState,
        errorState = errorState,
        endpoint = pending.getString("endpoint"),
        body = pending.getJSONObject("body"),
        queueOnline = true
    )
}
