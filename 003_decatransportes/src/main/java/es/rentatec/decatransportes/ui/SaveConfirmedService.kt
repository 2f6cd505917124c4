/*
 * Saves a confirmed passenger service and then notifies its driver, reporting problems through the
 * shared message and error state. flushLatest runs first, with the caller's Compose state, save
 * mutex and reservation state, and targets this company's id. The driver notification, using the
 * linked document id, runs on the IO dispatcher only after flushLatest returns. Failure messages
 * are worded according to whether the save had already finished when the error happened.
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

internal suspend fun saveConfirmedService(
  company: CompanyAccess,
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
  candidate: PassengerService,
  linkedId: Long,
  message: MutableState<String>,
  error: MutableState<Boolean>,
) {
  // Becomes true once the data is saved, so later failures only concern the driver notification.
  var persisted = false
  // runCatching catches every Throwable, including cancellation, so onFailure must rethrow
  // CancellationException for coroutine cancellation to keep working.
  runCatching {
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
      targetCompanyId = company.companyId,
    )
    // Set only after flushLatest returns without throwing, so an exception from the notification
    // call still counts as saved.
    persisted = true
    withContext(Dispatchers.IO) {
      api.notifyServiceDriver(
        token = token,
        companyId = company.companyId,
        service = candidate,
        documentId = linkedId,
      )
    }
  }.onSuccess { notified ->
    if (!notified) {
      // A false result is shown as an error even though the service is already saved.
      showMessage(
        message,
        error,
        "Servicio confirmado, pero el conductor no tiene un dispositivo de Vultor con notificaciones activo.",
        isError = true,
      )
    }
  }.onFailure { failure ->
    if (failure is CancellationException) throw failure
    // Example: if flushLatest throws with a null message, the text ends with an empty string; if
    // the notification throws with a null message after saving, "error de conexión" is used
    // instead.
    val text = if (persisted) {
      val detail = failure.message ?: "error de conexión"
      "Servicio confirmado, pero no se pudo enviar la notificación al conductor: $detail."
    } else {
      "La confirmación sigue pendiente de guardarse en el servidor. No se envió ninguna notificación. " +
        (failure.message ?: "")
    }
    showMessage(
      message,
      error,
      text,
      isError = true,
    )
  }
}
