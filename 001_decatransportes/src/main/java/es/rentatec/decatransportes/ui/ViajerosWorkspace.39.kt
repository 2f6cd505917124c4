/*
 * Starts circuit confirmation for a passenger quote by asking whether its jornadas take place in
 * Canarias. The function first drops services already transferred to collaborators. It then
 * captures snapshots of the edit data and of the quote identity. Finally it stores a
 * PendingCanariasChoice whose three callbacks lead to confirmWithCanarias, confirmWithoutCanarias
 * or cancelCircuitConfirmation. The work happens in two steps: this call only publishes the
 * choice, and the save, reservation and document state passed through is used only later, when a
 * callback is invoked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitDocumentJournal
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Returns nothing; its effect is either a message or a new value in pendingCanariasChoice.
 * restoreOnAbort is null by default, and in that case the current opsData is the state to fall
 * back on.
 */
private fun requestCircuitConfirmation(
        message: MutableState<String?>,
        error: MutableState<Boolean>,
        opsData: MutableState<PassengerOpsData>,
        currentQuoteIdentity: State<Triple<Long, Long, String>>,
        busy: MutableState<Boolean>,
        snapshotConflict: MutableState<Boolean>,
        company: CompanyAccess,
        scope: CoroutineScope,
        creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
        databaseReadyCompanyId: MutableLongState,
        companyId: MutableState<Long>,
        drivers: MutableState<List<DriverAccess>>,
        lastSavedData: MutableState<PassengerOpsData>,
        circuitDocumentJournal: CircuitDocumentJournal,
        api: DecaApiClient,
        saveMutex: Mutex,
        showSnapshotConflictDialog: MutableState<Boolean>,
        quoteAcceptanceInFlight: MutableState<Boolean>,
        collaboratorTransferPaused: MutableState<Boolean>,
        token: String,
        saveState: MutableState<String>,
        lastSavedTime: MutableState<String?>,
        databaseSaveWarningShown: MutableState<Boolean>,
        reservationView: MutableState<CircuitReservationView?>,
        reservationRetryKey: MutableIntState,
        documents: MutableState<List<DecaDocument>>,
        reloadKey: MutableIntState,
        documentOperationNeedsReview: MutableState<Boolean>,
        circuitSeed: MutableState<CircuitEditSeed?>,
        screen: MutableState<String>,
        pendingCanariasChoice: MutableState<PendingCanariasChoice?>,
        services: List<PassengerService>,
        restoreOnAbort: PassengerOpsData? = null
    ) {
        // For example, with three services of which two are transferred, one internal service
        // remains. Only the Canarias path receives this filtered list; the peninsular and cancel
        // paths get the full services list.
        val internalServices = services.filterNot { it.isTransferredToCollaborator }
        // This check also catches an empty services list, so no choice is published when there is
        // nothing internal to confirm.
        if (internalServices.isEmpty()) {
            // The message is reported through showMessage with the error state, and
            // pendingCanariasChoice is left untouched.
            showMessage(message, error, "Todas las jornadas están transferidas a colaboradores.")
            return
        }
        // pendingSnapshot keeps the current edits; stableSnapshot is restored if the choice is aborted.
        val pendingSnapshot = opsData.value
        // When restoreOnAbort is null, both snapshots are the same opsData value read just above.
        val stableSnapshot = restoreOnAbort ?: opsData.value
        // Putting the restore point back into opsData right away means the screen holds the stable
        // data while the choice is pending. The edits made before this call survive only in
        // pendingSnapshot.
        if (restoreOnAbort != null) {
            opsData.value = stableSnapshot
        }
        // The identity is captured now, so each callback receives the quote identity from request
        // time together with the live currentQuoteIdentity State.
        val identity = currentQuoteIdentity.value
        // This assignment replaces any choice still pending. Only the onConfirm path receives the
        // API client, token, mutex and save state. onPenInsular and onCancel work only with
        // opsData, circuitSeed and screen, and onPenInsular also gets the message state.
        pendingCanariasChoice.value =
            PendingCanariasChoice(
                title = "Confirmar circuito",
                message = "Selecciona Canarias si las jornadas se realizan allí.",
                onConfirm = {
                    confirmWithCanarias(
                        identity,
                        stableSnapshot,
                        pendingSnapshot,
                        internalServices,
                        restoreOnAbort,
                        currentQuoteIdentity,
                        opsData,
                        busy,
                        snapshotConflict,
                        message,
                        error,
                        company,
                        scope,
                        creditRecoveryStatus,
                        databaseReadyCompanyId,
                        companyId,
                        drivers,
                        lastSavedData,
                        circuitDocumentJournal,
                        api,
                        saveMutex,
                        showSnapshotConflictDialog,
                        quoteAcceptanceInFlight,
                        collaboratorTransferPaused,
                        token,
                        saveState,
                        lastSavedTime,
                        databaseSaveWarningShown,
                        reservationView,
                        reservationRetryKey,
                        documents,
                        reloadKey,
                        documentOperationNeedsReview
                    )
                },
                onPenInsular = {
                    confirmWithoutCanarias(
                        restoreOnAbort,
                        identity,
                        stableSnapshot,
                        services,
                        currentQuoteIdentity,
                        opsData,
                        circuitSeed,
                        screen,
                        message,
                        error
                    )
                },
                onCancel = {
                    cancelCircuitConfirmation(
                        restoreOnAbort,
                        identity,
                        stableSnapshot,
                        services,
                        currentQuoteIdentity,
                        opsData,
                        circuitSeed,
                        screen
                    )
                }
            )
    }
