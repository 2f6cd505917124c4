/*
 * Finalizes one passenger service for a given company in a single suspend call, first by running
 * flushLatest with the shared workspace state and then by sending the finalize request on the IO
 * dispatcher. Both steps sit in one runCatching, so a failure in either lands in the same error
 * branch. Results are shown only while the workspace is still on the target company, and busy is
 * cleared at the end on every path.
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

// Flushes pending edits, finalizes the service on the server and, if the company is still selected, reloads the sheet.
internal suspend fun finalizeService(
    targetCompanyId: Long,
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
    // An exception thrown by flushLatest skips the server request entirely and goes straight to
    // onFailure.
    runCatching {
        flushLatest(
            snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData,
            saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
            saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey,
            targetCompanyId
        )
        // The network call leaves the caller's dispatcher so the UI thread is not blocked while
        // the server responds.
        withContext(Dispatchers.IO) {
            // The status, version, mileage and update time of current are sent as expected values
            // alongside the new mileage.
            api.finalizeService(
                token = token,
                companyId = targetCompanyId,
                serviceId = current.serviceId,
                expectedStatus = current.status,
                expectedVersion = current.version,
                expectedMileageKm = current.mileageKm,
                expectedUpdatedAt = current.updatedAt,
                mileageKm = mileage,
                clientMutationId = servicePassengerServerMutationId(current.reservationId)
            )
        }
    }.onSuccess {
        // The company may have changed while the calls were suspended, so the UI is only touched
        // if targetCompanyId is still the selected one.
        if (companyId.value == targetCompanyId) {
            // Setting the marker to 0 means it no longer matches any company id until it is set
            // again.
            databaseReadyCompanyId.longValue = 0L
            saveState.value = "loading"
            showMessage(message, error, "Servicio finalizado en la base de datos desde oficina. Actualizando la ficha…")
            // Incrementing the counter lets any effect keyed on reloadKey run again and fetch the
            // sheet.
            reloadKey.intValue += 1
        }
    }.onFailure { failure ->
        if (companyId.value == targetCompanyId) {
            // The trailing true sets the error flag; a failure with no message shows "error de
            // conexión" instead.
            showMessage(
                message, error,
                "No se pudo finalizar: ${failure.message ?: "error de conexión"}. Recarga y comprueba el estado antes de reintentar.",
                true
            )
        }
    }
    // This runs after either branch, so the busy flag is released even when the company has
    // changed.
    busy.value = false
}
