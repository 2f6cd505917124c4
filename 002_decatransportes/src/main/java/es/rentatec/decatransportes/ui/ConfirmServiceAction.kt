/*
 * Confirms a passenger service in two ordered steps: flushLatest receives the shared save state
 * and the company id, then the API notifies the candidate's driver about linkedId. Both steps run
 * inside one runCatching, so the driver is contacted only after the flush returns normally.
 * Results reach the user through showMessage.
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

private suspend fun confirmServiceAction(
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
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    candidate: PassengerService,
    linkedId: Long,
    message: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Set once the data is saved on the server, before the driver is notified
    var persisted = false
    // A false result means the flush returned but the driver could not be notified, and only that
    // case shows a warning.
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
        persisted = true
        // Only the notification call moves to the IO dispatcher.
        withContext(Dispatchers.IO) {
            api.notifyServiceDriver(token, company.companyId, candidate, linkedId)
        }
    }.onSuccess { notificationSent ->
        if (!notificationSent) showMessage(message, error, "Servicio confirmado, pero el conductor no tiene un dispositivo de RentaTec con notificaciones activo.", true)
    }.onFailure {
        // If persisted is true, the notification call failed after the flush. If it is false, the
        // flush threw and nothing was sent. A null exception message falls back to other text.
        showMessage(message, error, if (persisted) "Servicio confirmado, pero no se pudo enviar la notificación al conductor: ${it.message ?: "error de conexión"}." else "La confirmación sigue pendiente de guardarse en el servidor. No se envió ninguna notificación. ${it.message ?: ""}", true)
    }
}
