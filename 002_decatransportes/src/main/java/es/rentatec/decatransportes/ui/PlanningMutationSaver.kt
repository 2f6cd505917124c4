/*
 * Packages the session, token, API client, save mutex and planning state holders into one suspend
 * callable, so a planning change can be sent with just an endpoint and a JSON body. Each call
 * forwards the captured objects unchanged, in declaration order, to executePlanningMutation, with
 * the endpoint and body appended last. The holders are the caller's own references, so whatever is
 * written through them updates the same state the caller observes.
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
 * As a suspend (String, JSONObject) -> Unit, it can only be invoked from a coroutine or another
 * suspend function. The non-State fields are fixed at construction. currentQuoteIdentity is a
 * read-only State, so its current value is read through the holder at call time rather than copied
 * here. The same Mutex instance is passed on every call, so any locking done with it is shared
 * with all other users of that mutex.
 */
internal class PlanningMutationSaver(
    private val initialSession: SessionPayload,
    private val token: String,
    private val saveMutex: Mutex,
    private val planningJournalReady: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val planningPending: MutableState<JSONObject?>,
    private val snapshotConflict: MutableState<Boolean>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val opsData: MutableState<PassengerOpsData>,
    private val api: DecaApiClient,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val databaseReadyCompanyId: MutableLongState,
    private val directoryReadyCompanyId: MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>
) : suspend (String, JSONObject) -> Unit {
    // The trailing flag of executePlanningMutation keeps its default value.
    override suspend fun invoke(endpoint: String, body: JSONObject) = executePlanningMutation(
        initialSession,
        token,
        saveMutex,
        planningJournalReady,
        busy,
        companyId,
        currentQuoteIdentity,
        planningPending,
        snapshotConflict,
        showSnapshotConflictDialog,
        lastSavedData,
        opsData,
        api,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        documents,
        databaseReadyCompanyId,
        directoryReadyCompanyId,
        savedVehicles,
        savedContractors,
        message,
        error,
        endpoint,
        body
    )
}
