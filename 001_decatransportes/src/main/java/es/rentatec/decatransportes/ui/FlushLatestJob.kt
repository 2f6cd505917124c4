/*
 * Saves the latest operations data for a company once credit recovery is ready, then forces its
 * database to load again. It checks readiness first, then passes the shared save state, the mutex
 * and the company's id to flushLatest. Afterwards it clears the ready company id and sets
 * saveState to loading, so the database counts as not loaded.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.sync.Mutex

private suspend fun flushLatestJob(
    company: CompanyAccess,
    creditRecoveryStatus: MutableState<CreditRecoveryStatus>,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    databaseReadyCompanyId: MutableLongState
) {
    // Called before flushLatest; if it throws, nothing is saved and the reload flags stay
    // untouched.
    requireCreditRecoveryReady(creditRecoveryStatus)
    flushLatest(
        snapshotConflict,
        companyId,
        showSnapshotConflictDialog,
        lastSavedData,
        opsData,
        saveMutex,
        quoteAcceptanceInFlight,
        collaboratorTransferPaused,
        api,
        token,
        saveState,
        lastSavedTime,
        databaseSaveWarningShown,
        reservationView,
        reservationRetryKey,
        company.companyId
    )
    // Mark the database as not ready so it is loaded again
    databaseReadyCompanyId.longValue = 0L
    // Set only after the flush returns, so the loading state appears once the save step has
    // finished.
    saveState.value = "loading"
}
