/*
 * Bundles everything a planning save needs into one object that can be passed around as a suspend
 * (String, JSONObject) -> Unit callback. The constructor captures the session, token, mutex, API
 * client and many Compose state holders. Each invoke hands all of them, plus the endpoint and JSON
 * body, to executePlanningMutation. The state holders are passed by reference, so writes made
 * there reach every composable reading the same holders.
 */
package es.rentatec.decatransportes.ui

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

import kotlin.Triple

import org.json.JSONObject

/**
 * initialSession and token are plain values fixed when the object is built. Each MutableState,
 * MutableIntState and MutableLongState is read through at call time, so the callback sees their
 * latest values.
 */
internal class PlanningSaveAction(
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
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: androidx.compose.runtime.MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val databaseReadyCompanyId: androidx.compose.runtime.MutableLongState,
    private val directoryReadyCompanyId: androidx.compose.runtime.MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>
) : suspend (String, JSONObject) -> Unit {
    // Being suspend, it must be called from a coroutine. The same saveMutex instance goes into
    // every call made through this object.
    override suspend fun invoke(endpoint: String, body: JSONObject) {
        // Arguments are positional and several share a type, such as the many
        // MutableState<Boolean>. A reordering here or in executePlanningMutation's parameters
        // could still compile while silently swapping states.
        executePlanningMutation(initialSession, token, saveMutex, planningJournalReady, busy, companyId, currentQuoteIdentity, planningPending, snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData, quoteAcceptanceInFlight, collaboratorTransferPaused, api, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, documents, databaseReadyCompanyId, directoryReadyCompanyId, savedVehicles, savedContractors, message, error, endpoint, body)
    }
}
