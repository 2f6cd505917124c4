/*
 * Runs the confirm-a-service sequence as a suspending callable. It first calls flushLatest with
 * the shared Compose state holders and the save mutex. Only after that returns does it ask the API
 * client, on the IO dispatcher, to notify the service's driver. Both steps share one runCatching,
 * and showMessage reports the outcome through the shared message and error states.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ServiceConfirmJob(
    private val company: CompanyAccess,
    private val snapshotConflict: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView>,
    private val reservationRetryKey: MutableIntState,
    private val candidate: PassengerService,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Set only after flushLatest returns without throwing, so a failure can be reported either
        // as saved but not notified or as not saved at all.
        var persisted = false
        val result = runCatching {
            flushLatest(
                snapshotConflict = snapshotConflict,
                companyId = companyId,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                lastSavedData = lastSavedData,
                opsData = opsData,
                saveMutex = saveMutex,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                token = token,
                saveState = saveState,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                companyIdValue = company.companyId
            )
            persisted = true
            // Reached only when the flush did not throw; the notification call's Boolean becomes
            // the value of the whole runCatching result.
            withContext(Dispatchers.IO) {
                api.notifyServiceDriver(
                    token,
                    company.companyId,
                    candidate
                )
            }
        }
        result.onSuccess { delivered ->
            if (!delivered) {
                showMessage(
                    message,
                    error,
                    "Servicio confirmado, pero el conductor no tiene un dispositivo con notificaciones activo.",
                    true
                )
            }
        }
        result.onFailure {
            // Exceptions from both steps arrive here. If flushLatest throws, persisted is still
            // false and the "could not confirm the save" text is chosen. A throw from
            // notifyServiceDriver picks the "saved but driver not notified" text. A null exception
            // message becomes an empty suffix.
            showMessage(
                message = message,
                error = error,
                value = if (persisted) {
                    "Servicio guardado, pero no se pudo avisar al conductor: ${it.message.orEmpty()}"
                } else {
                    "No se pudo confirmar el guardado del servicio: ${it.message.orEmpty()}"
                },
                isError = true
            )
        }
    }
}
