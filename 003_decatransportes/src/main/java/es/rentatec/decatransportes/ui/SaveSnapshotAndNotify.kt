/*
 * Saves a staged passenger-operations snapshot for a quote identity and reports the outcome
 * through shared Compose state. The save is refused unless the identity still equals the current
 * quote identity, and is otherwise handed to persistSnapshot with the identity's first element as
 * the expected company. On success a confirmation message is posted. Any failure other than
 * cancellation sets the conflict flag, the document-review flag and the "error" save state, and
 * opens the conflict dialog.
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

private suspend fun saveSnapshotAndNotify(
    identity: Triple<Long, Long, String>,
    stagedSnapshot: PassengerOpsData,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveMutex: Mutex,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData?>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedData: MutableState<PassengerOpsData?>,
    lastSavedTime: MutableState<String?>,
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
        // check throws IllegalStateException with this text, and the generic catch below takes it
        // down the conflict path, so the text is appended to the error message.
        check(identity == currentQuoteIdentity.value) {
            "La empresa activa cambió. Revisa la planificación antes de guardar."
        }
        // Only the company id from the identity is passed on as expected; the other two identity
        // parts are checked solely by the comparison above.
        persistSnapshot(
            saveMutex = saveMutex,
            snapshotConflict = snapshotConflict,
            companyId = companyId,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            opsData = opsData,
            quoteAcceptanceInFlight = quoteAcceptanceInFlight,
            collaboratorTransferPaused = collaboratorTransferPaused,
            api = api,
            token = token,
            saveState = saveState,
            lastSavedData = lastSavedData,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            data = stagedSnapshot,
            expectedCompanyId = identity.first,
            allowUnacceptedPricing = true
        )
        showMessage(
            message = message,
            error = error,
            text = "Planificación guardada. Los tramos modificados conservan su DeCA anterior y quedan pendientes de confirmar la rectificación."
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown before the generic Exception handler, so a cancelled coroutine
        // is not reported as a failed save or flagged as a conflict.
        throw exception
    } catch (exception: Exception) {
        // A failure leaves the saved state unknown rather than plainly failed, so every flag is
        // set to force a manual check before retrying.
        snapshotConflict.value = true
        documentOperationNeedsReview.value = true
        saveState.value = "error"
        showSnapshotConflictDialog.value = true
        showMessage(
            message = message,
            error = error,
            text = "No se pudo comprobar el guardado de la planificación. Revisa el estado antes de reintentar. ${exception.message.orEmpty()}",
            asError = true
        )
    } finally {
        // Runs after success, failure and cancellation alike. If the active quote changed
        // meanwhile, the ready company id stays as it was instead of being overwritten with a
        // stale company.
        if (identity == currentQuoteIdentity.value) databaseReadyCompanyId.longValue = identity.first
        busy.value = false
    }
}
