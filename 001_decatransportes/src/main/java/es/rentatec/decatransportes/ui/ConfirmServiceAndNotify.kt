/*
 * Saves the current passenger-operations state and then, only if that save finishes without
 * throwing, fetches the linked document and asks the API to notify the service's driver. Problems
 * are reported through the shared message and messageError states. One Result carries the outcome
 * through every step, so a failed save skips the notification entirely. The onFailure branch tells
 * a save error from a notification error by checking saveResult.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private suspend fun confirmServiceAndNotify(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    snapshotCompanyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    savedData: MutableState<PassengerOpsData?>,
    data: MutableState<PassengerOpsData>,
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
    candidate: PassengerService,
    linkedId: Long,
    message: MutableState<String?>,
    messageError: MutableState<Boolean>
) {
    // runCatching turns any exception from flushLatest into a failed Result. The true value is
    // only a success marker, and mapCatching replaces it.
    val saveResult = runCatching {
        flushLatest(
            snapshotConflict,
            snapshotCompanyId,
            showSnapshotConflictDialog,
            savedData,
            data,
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
        true
    }
    // If saveResult has already failed, mapCatching skips its block and passes the save exception
    // through to onFailure unchanged.
    saveResult
        .mapCatching {
            // Both network calls run on the IO dispatcher. The Boolean from notifyServiceDriver
            // becomes the Result's value, and an exception from either call becomes a failure.
            withContext(Dispatchers.IO) {
                // Notify the driver about the linked document once the confirmation is saved.
                val linked = api.canariasAwareDocument(token, company.companyId, linkedId)
                // The id sent is taken from the fetched document rather than from linkedId
                // directly.
                api.notifyServiceDriver(token, company.companyId, candidate, linked.id)
            }
        }
        .onSuccess { delivered ->
            if (!delivered) {
                // Only an undelivered notification produces a message here; a true result shows
                // nothing.
                showMessage(
                    message,
                    messageError,
                    "Servicio confirmado, pero el conductor no tiene un dispositivo de Vultor con notificaciones activo.",
                    true
                )
            }
        }
        .onFailure { error ->
            showMessage(
                message,
                messageError,
                if (saveResult.isSuccess) {
                    "Servicio confirmado, pero no se pudo enviar la notificación al conductor: ${error.message ?: "error de conexión"}."
                } else {
                    "La confirmación sigue pendiente de guardarse en el servidor. No se envió ninguna notificación. ${error.message.orEmpty()}"
                },
                true
            )
        }
}
