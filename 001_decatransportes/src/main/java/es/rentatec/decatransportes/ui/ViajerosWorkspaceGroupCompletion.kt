/*
 * Guards the completion of a multi-vehicle group: the identity captured when the work began is
 * compared with the live identity state, and only if they still match are all workspace state
 * holders and the group's services handed to completeMultiVehicleGroup.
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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

/**
 * The Triple is compared whole with equals, so a change in any of its three parts stops the
 * completion; callers should pass the identity they captured before any suspension.
 */
internal suspend fun viajerosWorkspaceGroupCompletion(
    quoteIdentity: Triple<Long, Long, String>,
    groupServices: List<PassengerService>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveMutex: Mutex,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus?>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    drivers: MutableState<List<DriverAccess>>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    // Throwing CancellationException lets coroutine code treat a stale company or session as
    // cancellation rather than an ordinary error; for example, capturing (1, 5, "a") and then
    // reading (2, 5, "a") ends here before completeMultiVehicleGroup is called.
    if (quoteIdentity != currentQuoteIdentity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
    // The identity check runs once, before this call, and currentQuoteIdentity is forwarded too;
    // groupServices moves from second in this signature to last here.
    completeMultiVehicleGroup(saveMutex, creditRecoveryStatus, busy, snapshotConflict, databaseReadyCompanyId, companyId, currentQuoteIdentity, drivers, showSnapshotConflictDialog, lastSavedData, opsData, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, message, error, documents, documentOperationNeedsReview, groupServices)
}
