/*
 * Replays a queued planning request kept in planningPending: when that state holds a JSON
 * snapshot, its endpoint string and body object are handed to executePlanningMutation with planned
 * set to true, together with the API client and every shared Compose state holder. Apart from
 * reading planningPending, the class only forwards references. Any state changes therefore happen
 * in executePlanningMutation, on the same holders the UI observes. Nothing is cached between
 * calls, so each invocation reflects whatever snapshot is pending at that moment.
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

import kotlin.Triple

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The constructor parameters match executePlanningMutation's named arguments one to one.
 * planningPending is both read here and passed on, so the called function works on the same holder
 * the snapshot came from.
 */
internal class PlanningPendingReplay(
    private val planningPending: MutableState<JSONObject?>,
    private val initialSession: SessionPayload,
    private val token: String,
    private val saveMutex: Mutex,
    private val planningJournalReady: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val snapshotConflict: MutableState<Boolean>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val opsData: MutableState<PassengerOpsData?>,
    private val api: DecaApiClient,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val databaseReadyCompanyId: MutableLongState,
    private val directoryReadyCompanyId: MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>
) {
    /**
     * Suspends for as long as executePlanningMutation does. saveMutex is only forwarded, so any
     * locking against concurrent saves happens inside that function, not here.
     */
    suspend operator fun invoke() {
// Reads the pending snapshot once. When nothing is queued (null), the call returns without
// changing any state, so invoking it with an empty queue does nothing.
val snapshot = planningPending.value ?: return
                            // The endpoint and body come from the snapshot's "endpoint" and "body"
                            // keys. org.json's getString and getJSONObject throw JSONException
                            // when a key is missing, and getJSONObject also throws when the value
                            // is not an object. A malformed snapshot therefore fails before the
                            // mutation starts. Both arguments are evaluated from the snapshot read
                            // above, so a later change to planningPending does not alter them.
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
                                endpoint = snapshot.getString("endpoint"),
                                body = snapshot.getJSONObject("body"),
                                planned = true
                            )
                        }
}
