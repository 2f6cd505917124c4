/*
 * Runs a save-then-notify sequence for a passenger service: flushLatest is called first with the
 * screen's shared Compose state holders and save mutex, and only after it returns does
 * notifyDriverOnIo run on the IO dispatcher. Both steps sit inside one runCatching, so an
 * exception from either one lands in onFailure. A local flag records whether the save step
 * finished, which lets the error message tell the two failures apart. The notify step's Boolean is
 * treated as whether the driver has an active notification device. Feedback is written only
 * through showMessage into the message and error states, and nothing is shown when that Boolean is
 * true.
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

internal suspend fun saveAndNotifyDriver(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    candidate: PassengerService,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    // Becomes true only once flushLatest returns without throwing, and onFailure reads it to pick
    // the message.
    var databasePersisted = false
    runCatching {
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
            company.companyId,
        )
        databasePersisted = true
        // The Boolean from this block becomes the runCatching result that onSuccess receives as
        // hasDevice.
        withContext(Dispatchers.IO) {
            notifyDriverOnIo(api, token, company, candidate)
        }
    }.onSuccess { hasDevice ->
        if (!hasDevice) {
            showMessage(
                message,
                error,
                "Servicio confirmado, pero el conductor no tiene un dispositivo con notificaciones activo.",
                error = true,
            )
        }
    }.onFailure {
        // True means the exception came from the notify step, after the save had already
        // completed.
        val alreadySaved = databasePersisted
        showMessage(
            message,
            error,
            if (alreadySaved) {
                "Servicio guardado, pero no se pudo avisar al conductor: ${it.message.orEmpty()}"
            } else {
                "No se pudo confirmar el guardado del servicio: ${it.message.orEmpty()}"
            },
            error = true,
        )
    }
}
