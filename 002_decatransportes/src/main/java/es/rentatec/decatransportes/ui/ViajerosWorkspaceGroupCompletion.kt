/*
 * Guards and forwards the final step of completing a multi-vehicle group. The object is built with
 * the quote identity as it was when the work began, plus the services involved and the Compose
 * states and API client shared with the rest of the workspace. When invoked, it first checks that
 * this identity still matches the current one. It then passes every shared state unchanged to
 * completeMultiVehicleGroup, so callers must construct it fresh for each run.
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
 * identity is a snapshot taken by the caller. currentQuoteIdentity is the live value that can
 * change while the coroutine is suspended, so comparing the two detects a company or session
 * switch.
 */
internal class ViajerosWorkspaceGroupCompletion(
    private val identity: Triple<Long, Long, String>,
    private val services: List<PassengerService>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val saveMutex: Mutex,
    private val busy: MutableState<Boolean>,
    private val snapshotConflict: MutableState<Boolean>,
    private val databaseReadyCompanyId: MutableLongState,
    private val companyId: MutableState<Long>,
    private val drivers: MutableState<List<DriverAccess>>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val api: DecaApiClient,
    private val token: String,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val documents: MutableState<List<DecaDocument>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Triple equality compares each component, so (5, 7, "x") against a current (6, 7, "x")
        // differs and the call stops before any shared state is touched.
        // java.util.concurrent.CancellationException is the type kotlinx.coroutines uses for
        // cancellation on the JVM, so this stop is treated as cancellation rather than as an
        // ordinary failure.
        if (identity != currentQuoteIdentity.value) throw CancellationException("La empresa o la sesión ha cambiado.")
        // Every argument except services is shared workspace state, passed by name so no two
        // same-typed states can be swapped by position.
        completeMultiVehicleGroup(
            saveMutex = saveMutex, busy = busy,
            snapshotConflict = snapshotConflict, databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId, currentQuoteIdentity = currentQuoteIdentity, drivers = drivers,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            lastSavedData = lastSavedData, opsData = opsData, api = api, token = token,
            saveState = saveState, lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown, reservationView = reservationView,
            reservationRetryKey = reservationRetryKey, message = message, error = error,
            documents = documents, documentOperationNeedsReview = documentOperationNeedsReview,
            services = services,
        )
    }
}
