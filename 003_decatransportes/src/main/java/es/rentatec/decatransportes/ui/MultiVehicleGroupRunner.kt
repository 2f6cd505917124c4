/*
 * Starts completing a multi-vehicle group for a single service. invoke records the quote identity
 * that is current at call time, then gives the coroutine scope, a failure callback and the
 * completion block to runWorkspaceServiceOperation. The block forwards the shared Compose state,
 * the save mutex and the API client to completeMultiVehicleGroup, mapping token to
 * passengerSession and the error holder to isError. The failure callback writes to message and
 * error only if the identity has not changed in the meantime.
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
 * Holds references to state owned by the caller. Each MutableState forwarded below can be written
 * by completeMultiVehicleGroup, so the same holders passed in here receive the results.
 */
private class MultiVehicleGroupRunner(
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
    private val companyId: MutableState<Long?>,
    private val planningPending: MutableState<JSONObject?>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String?>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val directoryReadyCompanyId: MutableLongState,
    private val savedVehicles: MutableState<List<SavedVehicle>>,
    private val savedContractors: MutableState<List<SavedContractor>>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
) {
    // service is wrapped in a one-element list, so each call asks completeMultiVehicleGroup to
    // handle exactly one service, even though that function takes a list.
    suspend operator fun invoke(
        service: PassengerService,
        units: List<MultiAutocarUnit>,
        key: String,
        choice: MultiVehicleDecaChoice,
    ) {
        // Failures are only reported while the quote identity that started the operation is still current.
        val identity = currentQuoteIdentity.value
        // No identity comparison is made before the block is handed over. The captured identity is
        // used only inside the failure callback.
        runWorkspaceServiceOperation(
            scope,
            { failure ->
                if (identity == currentQuoteIdentity.value) {
                    // Example: if identity was (1, 2, "a") when invoke ran and the live value is
                    // now (1, 5, "a"), the failure is dropped and no message is shown. Otherwise
                    // the failure's own message is preferred, and the fixed Spanish text asking
                    // the user to refresh Services is used only when that message is null. true is
                    // passed as the last argument alongside the error holder.
                    showMessage(
                        message,
                        error,
                        failure.message ?: "No se pudo completar el grupo. Actualiza Servicios y revisa sus fichas.",
                        true,
                    )
                }
            },
        ) {
            // currentQuoteIdentity is passed through live rather than the captured identity, so
            // the callee can read whatever value is current when it looks. The runner's token
            // becomes passengerSession and its error holder becomes isError.
            completeMultiVehicleGroup(
                services = listOf(service),
                currentQuoteIdentity = currentQuoteIdentity,
                saveMutex = saveMutex,
                busy = busy,
                snapshotConflict = snapshotConflict,
                databaseReadyCompanyId = databaseReadyCompanyId,
                companyId = companyId,
                drivers = drivers,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                lastSavedData = lastSavedData,
                opsData = opsData,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                passengerSession = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                message = message,
                isError = error,
                documents = documents,
                documentOperationNeedsReview = documentOperationNeedsReview,
            )
        }
    }
}
