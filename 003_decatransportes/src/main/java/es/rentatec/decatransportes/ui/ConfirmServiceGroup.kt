/*
 * Confirms a group of passenger services through a callable object. Each call records the current
 * quote identity and then runs confirmGroupOperation inside runWorkspaceServiceOperation, passing
 * it all of the shared UI state. A failure becomes a user message, but only if the same quote is
 * still current. The class keeps no state of its own: every field refers to state the caller
 * supplies, so the operation reads and writes the same values the UI displays.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Implements suspend (List<PassengerService>) -> Unit, so an instance can be passed wherever a
 * suspending group-confirm callback is expected; saveMutex is the mutex handed to
 * confirmGroupOperation.
 */
internal class ConfirmServiceGroup(
    private val scope: CoroutineScope,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val saveMutex: Mutex,
    private val busy: MutableState<Boolean>,
    private val snapshotConflict: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
) : suspend (List<PassengerService>) -> Unit {
    /**
     * Returns nothing; any effect shows up only in the shared states passed to
     * confirmGroupOperation and, on failure, in message and error.
     */
    override suspend fun invoke(services: List<PassengerService>) {
        // Read once, before the operation starts, so the failure handler compares against the
        // quote that was current when the confirm was requested; if the user switches from quote
        // identity X to Y meanwhile, a later failure is not shown.
        val identity = currentQuoteIdentity.value
        runWorkspaceServiceOperation(
            scope = scope,
            onFailure = { failure ->
                // Only report the failure while the same quote is still being shown.
                if (identity == currentQuoteIdentity.value) {
                    // The text asks the user to refresh Services and review their records, then
                    // appends the failure's message; orEmpty adds nothing when that message is
                    // null instead of the word null.
                    showMessage(
                        message,
                        error,
                        "No se pudo completar la confirmación del grupo. Actualiza Servicios y revisa sus fichas. ${failure.message.orEmpty()}",
                        true
                    )
                }
            }
        ) {
            // Receives both the identity captured at the start and the live currentQuoteIdentity
            // state, plus the same message and error states used by the failure handler above.
            confirmGroupOperation(
                identity = identity,
                services = services,
                currentIdentity = currentQuoteIdentity,
                mutex = saveMutex,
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
                token = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                message = message,
                error = error,
                documents = documents,
                documentOperationNeedsReview = documentOperationNeedsReview
            )
        }
    }
}
