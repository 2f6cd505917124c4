/*
 * Persists the current passenger ops data, then asks for the driver to be notified, turning each
 * outcome into a user message. The MutableState parameters are passed through to flushLatest,
 * while message and error receive the result. The save must finish before notification starts, and
 * a local flag records how far the work got.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Saves the latest ops data, then notifies the driver about candidate. runCatching catches any
 * thrown error except cancellation, so every other outcome ends in a message instead of propagating.
 */
suspend fun saveAndConfirmService(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    candidate: PassengerService,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Tracks whether the data was persisted before the driver notification step.
    var saved = false
    // Both steps share one failure handler, and the saved flag is what tells that handler which
    // step threw.
    runCatching {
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
            company.companyId
        )
        // This is reached only if flushLatest returns without throwing, so a later failure is
        // reported as a notification problem.
        saved = true
        // Runs on the IO dispatcher, and its Boolean becomes the success value. A false result
        // still means the save went through.
        withContext(Dispatchers.IO) { notifyDriverInBackground(api, token, company, candidate) }
    }.onSuccess { notified ->
        if (!notified) showMessage(message, error, "Servicio confirmado, pero el conductor no tiene un dispositivo con notificaciones activo.", true)
    }.onFailure { failure ->
        if (failure is CancellationException) throw failure
        // If flushLatest throws, saved is still false and the save-failure text is used. If the
        // notification throws, the saved-but-not-notified text is used. A null failure message
        // becomes empty text.
        val text = if (saved) {
            "Servicio guardado, pero no se pudo avisar al conductor: ${failure.message.orEmpty()}"
        } else {
            "No se pudo confirmar el guardado del servicio: ${failure.message.orEmpty()}"
        }
        showMessage(message, error, text, true)
    }
}
