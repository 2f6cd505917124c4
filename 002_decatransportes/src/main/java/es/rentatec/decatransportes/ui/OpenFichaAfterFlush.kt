/*
 * Checks that a flush is allowed before the ficha opens, then hands the shared workspace state and
 * save mutex to flushLatest. The caller passes an identity triple it captured earlier.
 * currentQuoteIdentity is evaluated again at call time, so if the quote changed in between, the
 * flush is stopped.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

// Only flushes when the quote shown is still current and no save or conflict is pending.
private suspend fun openFichaAfterFlush(
    identity: Triple<Long, Long, String>,
    currentQuoteIdentity: () -> Triple<Long, Long, String>?,
    busy: Boolean,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: androidx.compose.runtime.MutableState<Boolean>,
    lastSavedData: androidx.compose.runtime.MutableState<PassengerOpsData?>,
    opsData: androidx.compose.runtime.MutableState<PassengerOpsData>,
    saveMutex: kotlinx.coroutines.sync.Mutex,
    api: DecaApiClient,
    token: String,
    saveState: androidx.compose.runtime.MutableState<String>,
    lastSavedTime: androidx.compose.runtime.MutableState<String>,
    databaseSaveWarningShown: androidx.compose.runtime.MutableState<Boolean>,
    reservationView: androidx.compose.runtime.MutableState<CircuitReservationView?>,
    reservationRetryKey: androidx.compose.runtime.MutableIntState,
) {
        // check throws IllegalStateException carrying this message, so nothing is flushed. A null
        // current identity never equals the non-null triple, so that case fails too.
        check(identity == currentQuoteIdentity() && !busy && !snapshotConflict.value) {
            "Espera al guardado o actualiza la operativa antes de abrir la ficha."
        }
        // Only the triple's first Long is forwarded; the other two fields serve just the equality
        // test above.
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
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
