/*
 * Forwards to beforeQuoteAcceptance with no logic of its own, passing each argument by name and
 * handing over the caller's state holders, Mutex and API client as the same references, so the
 * callee's writes land in shared state. Its parameters are a subset of the accepted-quote invoice
 * step's parameters: it takes no session, quote identity, invoice draft, composer flag, screen or
 * ids.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.sync.Mutex

// Runs the checks that precede a quote acceptance; the result is discarded.
internal suspend fun beforeQuoteAcceptanceStep(
    busy: MutableState<Boolean>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState
) {
    // Named arguments keep same-typed holders from being swapped if either parameter list is
    // reordered. Examples are busy, quoteAcceptanceInFlight and snapshotConflict, or saveState and
    // lastSavedTime, which are both MutableState<String>.
    beforeQuoteAcceptance(
        busy = busy,
        quoteAcceptanceInFlight = quoteAcceptanceInFlight,
        snapshotConflict = snapshotConflict,
        databaseReadyCompanyId = databaseReadyCompanyId,
        companyId = companyId,
        showSnapshotConflictDialog = showSnapshotConflictDialog,
        lastSavedData = lastSavedData,
        opsData = opsData,
        saveMutex = saveMutex,
        collaboratorTransferPaused = collaboratorTransferPaused,
        api = api,
        token = token,
        saveState = saveState,
        lastSavedTime = lastSavedTime,
        databaseSaveWarningShown = databaseSaveWarningShown,
        reservationView = reservationView,
        reservationRetryKey = reservationRetryKey
    )
}
