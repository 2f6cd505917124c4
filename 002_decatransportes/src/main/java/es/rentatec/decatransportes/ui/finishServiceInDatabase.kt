/*
 * Finishes a passenger service for one company: pending edits are flushed first, then the finish
 * request is sent on the IO dispatcher with the given mileage. Both calls share one runCatching,
 * so an exception in either skips what follows and goes to the failure branch. Results change the
 * shared UI state only while companyId still equals targetCompanyId, so switching company
 * mid-request leaves the new view untouched. busy is cleared at the end on every completed path.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Flushes pending edits, then finishes the service on the server and reloads the sheet if the company is unchanged.
internal suspend fun finishServiceInDatabase(
    targetCompanyId: Long,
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
    current: PassengerService,
    mileage: Int,
    databaseReadyCompanyId: MutableLongState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState,
    busy: MutableState<Boolean>
) {
    kotlin.runCatching {
        // Flushing comes before the finish call, so if saving the latest edits throws, the finish
        // request is never sent.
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
            targetCompanyId
        )
        // The network call runs on Dispatchers.IO, while the state updates below run back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            finishServiceRequest(api, token, targetCompanyId, current, mileage)
        }
    }
        .onSuccess {
            if (companyId.value == targetCompanyId) {
                // Resetting to 0L means the ready id no longer equals targetCompanyId while
                // loading is shown.
                databaseReadyCompanyId.longValue = 0L
                saveState.value = "loading"
                showMessage(message, error, "Servicio finalizado en la base de datos desde oficina. Actualizando la ficha\u2026")
                // Incrementing reloadKey is what requests the fresh load of the sheet after a
                // successful finish.
                reloadKey.intValue++
            }
        }
        .onFailure { ex ->
            if (companyId.value == targetCompanyId) {
                // A null exception message falls back to the connection-error text, and the
                // trailing true marks the message as an error.
                showMessage(
                    message,
                    error,
                    "No se pudo finalizar: ${ex.message ?: "error de conexi\u00f3n"}. Recarga y comprueba el estado antes de reintentar.",
                    true
                )
            }
        }
    // This sits outside both branches, so busy also resets when the company changed and no message
    // was shown.
    busy.value = false
}
