/*
 * Wraps one run of completeMultiVehicleGroup for a fixed list of services, holding every Compose
 * state holder, the API client, the session string and the save mutex that the call needs. The
 * constructor receives a quote identity captured beforehand. run compares it with the live
 * identity and stops before any work if they differ. Otherwise it forwards every field unchanged,
 * so the shared state is read and written by completeMultiVehicleGroup, not by this class.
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
 * identity is the snapshot to compare against currentQuoteIdentity, while currentQuoteIdentity
 * itself is still passed on, so the callee can read later changes to the live value. The mutex and
 * state holders belong to whoever built this object and are shared with it.
 */
private class MultiVehicleGroupCompletion(
    private val identity: Triple<Long, Long, String>,
    private val services: List<PassengerService>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val saveMutex: Mutex,
    private val busy: MutableState<Boolean>,
    private val snapshotConflict: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long?>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val opsData: MutableState<PassengerOpsData>,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val passengerSession: String,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String?>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val documents: MutableState<List<DecaDocument>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
) {
    /**
     * Must be called from a coroutine. The identity check happens once, at entry, so a change made
     * after completeMultiVehicleGroup has started is not caught by this method.
     */
    suspend fun run() {
        if (identity != currentQuoteIdentity.value) {
            // On the JVM, kotlinx.coroutines handles java.util.concurrent.CancellationException as
            // cancellation rather than as a failure. For example, if identity is (1, 2, "a") and
            // the live value has become (3, 2, "a"), the calling coroutine is cancelled and
            // completeMultiVehicleGroup is never reached.
            throw CancellationException("La empresa o la sesión ha cambiado.")
        }
        // Every argument is passed by name under the same name as the field, so a new field must
        // be added here too. services is the list given at construction and may hold more than one
        // service.
        completeMultiVehicleGroup(
            saveMutex = saveMutex,
            busy = busy,
            snapshotConflict = snapshotConflict,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
            currentQuoteIdentity = currentQuoteIdentity,
            drivers = drivers,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            lastSavedData = lastSavedData,
            opsData = opsData,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            passengerSession = passengerSession,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            message = message,
            isError = isError,
            documents = documents,
            documentOperationNeedsReview = documentOperationNeedsReview,
            services = services,
        )
    }
}
