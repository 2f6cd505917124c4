/*
 * Wraps one call to saveClientConfirmed as a value of type suspend (PassengerClient, String) ->
 * PassengerClient, so it can be handed around and invoked like a function. The constructor
 * captures the session, token, API client, save mutex, request-id map and many Compose state
 * holders. Each invocation forwards all of them, together with the client and request id, and
 * returns whatever saveClientConfirmed returns.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The holders are stored by reference, not as values, so each call works on their state at that
 * moment. One instance can be invoked repeatedly, and the same map and mutex are used by every
 * call.
 */
internal class ClientSaveConfirmedAction(
    private val initialSession: SessionPayload,
    private val token: String,
    private val clientSaveRequestIds: MutableMap<String, Long>,
    private val busy: MutableState<Boolean>,
    private val clientSaveBusy: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val snapshotConflict: MutableState<Boolean>,
    private val planningJournalReady: MutableState<Boolean>,
    private val planningPending: MutableState<JSONObject?>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val clientOperationNeedsReview: MutableState<Boolean>
) : suspend (PassengerClient, String) -> PassengerClient {
    // Arguments go in constructor order, followed by client and requestId. Any change to the
    // fields must match saveClientConfirmed's parameter order, since swapping two holders of the
    // same type, such as busy and clientSaveBusy, would still compile.
    override suspend operator fun invoke(client: PassengerClient, requestId: String): PassengerClient = saveClientConfirmed(initialSession,token,clientSaveRequestIds,busy,clientSaveBusy,databaseReadyCompanyId,companyId,snapshotConflict,planningJournalReady,planningPending,showSnapshotConflictDialog,lastSavedData,opsData,saveMutex,quoteAcceptanceInFlight,collaboratorTransferPaused,api,saveState,lastSavedTime,databaseSaveWarningShown,reservationView,reservationRetryKey,currentQuoteIdentity,savedContractors,message,error,clientOperationNeedsReview,client,requestId)
}
