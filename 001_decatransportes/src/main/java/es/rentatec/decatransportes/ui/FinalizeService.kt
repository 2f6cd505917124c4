/*
 * Finalizes one passenger service for a target company. It first flushes pending edits through
 * flushLatest, then asks the API on the IO dispatcher to finalize the service with the given
 * mileage. Success and failure only change the shared Compose state while the selected company
 * still equals the target, so switching company mid-request leaves the new view untouched.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.finalizeService(
    targetCompanyId: Long,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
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
    current: PassengerService,
    mileage: Int,
    databaseReadyCompanyId: MutableLongState,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState,
    busy: MutableState<Boolean>
) {
    // runCatching also catches CancellationException, which is why onFailure has to rethrow it.
    runCatching {
        // Flushing runs before finalizing so the server gets the latest edits; if it throws, the
        // finalize call is skipped and onFailure runs.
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
            targetCompanyId = targetCompanyId
        )
        withContext(Dispatchers.IO) { api.finalizePassengerService(token, targetCompanyId, current.transportService, mileage) }
    }.onSuccess {
        // Only touch the UI if the user is still on the same company
        if (companyId.value == targetCompanyId) {
            // Zero marks no company's database data as ready until the reload driven by reloadKey
            // completes.
            databaseReadyCompanyId.longValue = 0L
            saveState.value = "loading"
            showMessage(message, error, "Servicio finalizado en la base de datos desde oficina. Actualizando la ficha…")
            // Bumping reloadKey makes any code keyed on it run again.
            reloadKey.intValue += 1
        }
    }.onFailure { failure ->
        if (failure is CancellationException) { busy.value = false; throw failure }
        // A company switch during the request suppresses the error message, but busy is still
        // cleared below.
        if (companyId.value == targetCompanyId) {
            showMessage(
                message,
                error,
                "No se pudo finalizar: ${failure.message ?: "error de conexión"}. Recarga y comprueba el estado antes de reintentar.",
                true
            )
        }
    }
    // This runs after either outcome except cancellation, which clears busy itself before
    // rethrowing.
    busy.value = false
}
