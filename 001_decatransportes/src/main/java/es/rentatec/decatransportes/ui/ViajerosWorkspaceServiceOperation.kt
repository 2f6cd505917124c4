/*
 * Runs a multi-vehicle operation for one passenger service through runWorkspaceServiceOperation
 * and reports its failures in the workspace message. The identity is captured once at the start.
 * The operation body receives both that snapshot and the live identity state. The failure handler
 * compares the two, so an error from a company or session that has since been replaced shows
 * nothing. This function only adds the identity capture and the error reporting; all workspace
 * state is passed unchanged by name to viajerosWorkspaceMultiVehicleOperation.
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
 * service, multiUnits, sourceFingerprint and selection describe the requested operation, and scope
 * is handed to runWorkspaceServiceOperation; every other parameter is shared workspace state that
 * is only forwarded.
 */
internal suspend fun viajerosWorkspaceServiceOperation(
    scope: CoroutineScope,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    api: DecaApiClient,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    opsData: MutableState<PassengerOpsData>,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    planningJournalReady: MutableState<Boolean>,
    companyId: MutableState<Long>,
    planningPending: MutableState<JSONObject?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    documents: MutableState<List<DecaDocument>>,
    directoryReadyCompanyId: MutableLongState,
    savedVehicles: MutableState<List<SavedVehicle>>,
    savedContractors: MutableState<List<SavedContractor>>,
    drivers: MutableState<List<DriverAccess>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    service: PassengerService,
    multiUnits: List<MultiAutocarUnit>,
    sourceFingerprint: String,
    selection: MultiVehicleDecaChoice
) {
    // This value is read before runWorkspaceServiceOperation so that both the body and the failure
    // lambda compare against the identity at the start. Reading it inside them would compare the
    // live value with itself and never detect a change.
    val quoteIdentity = currentQuoteIdentity.value
    // The first lambda is typed to take the Throwable of a failed operation; the trailing lambda
    // is the operation body.
    runWorkspaceServiceOperation(
        scope,
        { failure: Throwable ->
            // Only report the failure while the same company/session is still active.
            if (quoteIdentity == currentQuoteIdentity.value) {
                // When failure.message is null, the fixed Spanish text asking the user to refresh
                // Servicios and check their records is shown instead.
                showMessage(
                    message,
                    error,
                    failure.message ?: "No se pudo completar el grupo. Actualiza Servicios y revisa sus fichas.",
                    true
                )
            }
        }
    ) {
        // Named arguments tie each of the many same-typed states to the right parameter.
        // quoteIdentity is the snapshot taken above, while currentQuoteIdentity is the live state.
        viajerosWorkspaceMultiVehicleOperation(
            quoteIdentity = quoteIdentity,
            service = service,
            selection = selection,
            multiUnits = multiUnits,
            api = api,
            sourceFingerprint = sourceFingerprint,
            currentQuoteIdentity = currentQuoteIdentity,
            busy = busy,
            snapshotConflict = snapshotConflict,
            databaseReadyCompanyId = databaseReadyCompanyId,
            opsData = opsData,
            creditRecoveryStatus = creditRecoveryStatus,
            initialSession = initialSession,
            token = token,
            saveMutex = saveMutex,
            planningJournalReady = planningJournalReady,
            companyId = companyId,
            planningPending = planningPending,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            lastSavedData = lastSavedData,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            documents = documents,
            directoryReadyCompanyId = directoryReadyCompanyId,
            savedVehicles = savedVehicles,
            savedContractors = savedContractors,
            message = message,
            error = error,
            drivers = drivers,
            documentOperationNeedsReview = documentOperationNeedsReview
        )
    }
}
