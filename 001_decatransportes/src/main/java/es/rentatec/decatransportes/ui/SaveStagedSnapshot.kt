/*
 * Saves a staged passenger-operations snapshot only while the captured company/quote identity
 * still matches the current one, handing the write to persistSnapshot along with the shared
 * Compose state holders. On success it shows a confirmation. On any failure other than
 * cancellation it flags a conflict that needs review. Either way it clears the busy flag.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

internal suspend fun saveStagedSnapshot(
    identity: Triple<Long, Long, String>,
    stagedSnapshot: PassengerOpsData,
    currentQuoteIdentity: State<Triple<Long, Long, String>?>,
    saveMutex: Mutex,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedData: MutableState<PassengerOpsData?>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    busy: MutableState<Boolean>
) {
    try {
        // A mismatch throws through error(), so a company or quote switch mid-save lands in the
        // failure branch below instead of persisting against the wrong identity.
        if (identity != currentQuoteIdentity.value)
            error("La empresa activa cambió. Revisa la planificación antes de guardar.")
        persistSnapshot(saveMutex, snapshotConflict, companyId,
            showSnapshotConflictDialog, opsData, quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown,
            reservationView, reservationRetryKey, stagedSnapshot, identity.first,
            true)
        showMessage(message, error, "Planificación guardada. Los tramos modificados conservan su DeCA anterior y quedan pendientes de confirmar la rectificación.")
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a save
        // conflict.
        throw cancellation
    } catch (exception: Exception) {
        // Any other failure, including the identity check above, leaves the outcome unknown, so
        // state is marked conflicting, needing review and in error, and the conflict dialog is
        // opened.
        snapshotConflict.value = true
        documentOperationNeedsReview.value = true
        saveState.value = "error"
        showSnapshotConflictDialog.value = true
        showMessage(message, error, "No se pudo comprobar el guardado de la planificación. Revisa el estado antes de reintentar. ${exception.message.orEmpty()}", true)
    } finally {
        // Only mark the database ready if the user is still on the same company/quote.
        if (identity == currentQuoteIdentity.value) {
            databaseReadyCompanyId.longValue = identity.first
        }
        // Cleared in finally so the busy flag resets after success, failure and cancellation
        // alike.
        busy.value = false
    }
}
