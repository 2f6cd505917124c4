/*
 * Guards a request to open a quote and then flushes the latest operations data through the shared
 * save helper. The action receives the quote identity it was created for and compares it with the
 * current one, so a stale action is rejected. The busy and conflict flags are read before the
 * flush starts. The flush uses the same mutex and saved-data state as other save paths, which
 * keeps concurrent saves in order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.sync.Mutex

/**
 * The flags, the mutex and the API client are all held by reference, so this action sees the
 * caller's latest values when it runs, not the values it was created with.
 */
private class OpenQuoteFlushAction(
    private val identity: Triple<Long, Long, String>,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val busy: MutableState<Boolean>,
    private val snapshotConflict: MutableState<Boolean>,
    private val companyId: MutableState<Long?>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData?>,
    private val opsData: MutableState<PassengerOpsData>,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String?,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState
) {
    /**
     * Triple equality compares all three components, so identity (5, 7, "a") against current (5,
     * 8, "a") fails the guard. The check throws IllegalStateException carrying the Spanish
     * message, which the caller must catch or show.
     */
    suspend operator fun invoke() {
        // Only open the quote while it is still current and no save or conflict is pending.
        check(
            identity == currentQuoteIdentity.value &&
                !busy.value &&
                !snapshotConflict.value
        ) { "Espera al guardado o actualiza la operativa antes de abrir la ficha." }
        // Runs only after the guard passes. The first component of the identity is passed as the
        // final argument, and the other components are used only in the comparison above.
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
            identity.first
        )
    }
}
