/*
 * Prepares the screen for a reload by running three steps in order. It checks that credit recovery
 * is ready, flushes the latest data for this company through flushLatest, then clears the
 * database-ready company id and sets the save state to loading. The last two assignments happen
 * only if both calls return without throwing.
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

private suspend fun flushAndMarkLoading(company: CompanyAccess, creditRecoveryStatus: MutableState<CreditRecoveryStatus?>, snapshotConflict: MutableState<Boolean>, companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData?>, saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String?>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState, databaseReadyCompanyId: MutableLongState) {
    // Runs first, so a failing readiness check stops the method before any flush starts.
    requireCreditRecoveryReady(creditRecoveryStatus);
    flushLatest(snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId);
    // Zeroed only after the flush returns, so the old id stays in place while the flush runs.
    databaseReadyCompanyId.longValue = 0L;
    // Set last, so "loading" appears only once the flush has finished.
    saveState.value = "loading";
}
