/*
 * Starts the operation that completes a multi-vehicle group for one passenger service and reports
 * any failure to the user. Each call snapshots the current quote identity, then hands
 * runWorkspaceServiceOperation a scope, a failure handler and a block. That block builds a new
 * ViajerosWorkspaceGroupOperation from the arguments and the shared Compose states, and runs it
 * straight away. The failure handler writes to message and error only if the company or session is
 * still the one captured at the start. This keeps a failure from an older context out of the
 * current screen.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.MultiAutocarUnit
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Holds no state of its own; every field is either a dependency or a Compose state shared with the
 * rest of the workspace, passed through on each invocation.
 */
internal class ViajerosWorkspaceMultiGroupAction(
    private val scope: CoroutineScope,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val busy: MutableState<Boolean>,
    private val snapshotConflict: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val opsData: MutableState<PassengerOpsData>,
    private val initialSession: SessionPayload,
    private val token: String,
    private val saveMutex: Mutex,
    private val planningJournalReady: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val planningPending: MutableState<JSONObject?>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val directoryReadyCompanyId: MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>?>,
    private val savedContractors: MutableState<List<SavedContractor>?>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
) {
    suspend operator fun invoke(service: PassengerService, units: List<MultiAutocarUnit>, key: String, choice: MultiVehicleDecaChoice) {
        // Read once, before the operation starts, so that both the failure handler and the
        // operation compare against the same starting value even if currentQuoteIdentity changes
        // mid-run.
        val identity = currentQuoteIdentity.value
        runWorkspaceServiceOperation(
            scope = scope,
            onFailure = { failure ->
                // Only report the failure while the same company/session is still active.
                if (identity == currentQuoteIdentity.value) {
                    // A failure with a null message falls back to the fixed Spanish text. Setting
                    // error alongside message lets the UI present this text as an error rather
                    // than as a normal notice.
                    message.value = failure.message
                        ?: "No se pudo completar el grupo. Actualiza Servicios y revisa sus fichas."
                    error.value = true
                }
            },
        ) {
            // A fresh operation object is built on every call and invoked immediately with (), so
            // nothing from a previous group attempt carries over inside this class. Arguments are
            // named because many of them share the same MutableState type.
            ViajerosWorkspaceGroupOperation(
                identity = identity, service = service, choice = choice, units = units,
                api = api, key = key, currentQuoteIdentity = currentQuoteIdentity, busy = busy,
                snapshotConflict = snapshotConflict, databaseReadyCompanyId = databaseReadyCompanyId,
                opsData = opsData, initialSession = initialSession, token = token, saveMutex = saveMutex,
                planningJournalReady = planningJournalReady, companyId = companyId,
                planningPending = planningPending,
                showSnapshotConflictDialog = showSnapshotConflictDialog, lastSavedData = lastSavedData,
                saveState = saveState, lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView, reservationRetryKey = reservationRetryKey,
                documents = documents, directoryReadyCompanyId = directoryReadyCompanyId,
                savedVehicles = savedVehicles, savedContractors = savedContractors,
                message = message, error = error, drivers = drivers,
                documentOperationNeedsReview = documentOperationNeedsReview,
            )()
        }
    }
}
