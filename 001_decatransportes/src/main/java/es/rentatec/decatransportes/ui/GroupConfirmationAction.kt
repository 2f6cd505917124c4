/*
 * Runs a group confirmation for a list of passenger services through runWorkspaceServiceOperation.
 * It hands over the caller's Compose states, save mutex, API client and token inside a
 * GroupConfirmationOperation. The quote identity is captured once when invoke starts and given to
 * both the operation and the failure handler. Later comparisons therefore refer to the quote that
 * was open when the action began. A failure is shown as an error message only if that quote is
 * still the current one.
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
 * Holds no state of its own: every constructor argument is forwarded as-is into the operation, so
 * the action reads and writes the same state objects as whoever built it.
 */
internal class GroupConfirmationAction(
    private val scope: CoroutineScope,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>,
    private val saveMutex: Mutex,
    private val creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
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
    private val reservationView: MutableState<CircuitReservationView>,
    private val reservationRetryKey: MutableIntState,
    private val documents: MutableState<List<DecaDocument>>,
    private val documentOperationNeedsReview: MutableState<Boolean>
) {
    /**
     * Builds a fresh GroupConfirmationOperation on each call and passes the services list through
     * as given.
     */
    suspend operator fun invoke(services: List<PassengerService>) {
        // Snapshot taken before any work starts; if the user switches quote meanwhile,
        // currentQuoteIdentity moves on but this value does not, which is what lets the handler
        // detect a stale quote.
        val quoteIdentity = currentQuoteIdentity.value
        runWorkspaceServiceOperation(
            scope,
            onFailure = { error ->
                // Only report the failure while the same quote is still open.
                if (quoteIdentity == currentQuoteIdentity.value) {
                    // Triple equality compares all three components, so a change in either number
                    // or the string suppresses the message. A null exception message becomes empty
                    // through orEmpty, leaving the Spanish text ending in a space.
                    showMessage(
                        messageState = messageState,
                        errorState = errorState,
                        message = "No se pudo completar la confirmación del grupo. Actualiza Servicios y revisa sus fichas. ${error.message.orEmpty()}",
                        isError = true
                    )
                }
            },
            operation = GroupConfirmationOperation(
                quoteIdentity = quoteIdentity,
                services = services,
                currentQuoteIdentity = currentQuoteIdentity,
                saveMutex = saveMutex,
                creditRecoveryStatus = creditRecoveryStatus,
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
                messageState = messageState,
                errorState = errorState,
                documents = documents,
                documentOperationNeedsReview = documentOperationNeedsReview
            )
        )
    }
}
