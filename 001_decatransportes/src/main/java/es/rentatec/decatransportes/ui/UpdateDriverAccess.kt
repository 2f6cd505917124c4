/*
 * Sends a driver's edited name, DNI and e-mail for a company to the server, then reports the
 * outcome through the shared Compose state holders passed in. The request runs on the IO
 * dispatcher while busy is true. On success, any returned invite link is stored with the e-mail,
 * the server's message is shown and the workspace is reloaded through reloadSafely. On any failure
 * other than cancellation, an error message is shown.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Updates a driver's data, shows the result and reloads the workspace on success.
 */
suspend fun updateDriverAccess(
    email: String,
    d: DriverAccess,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    name: String,
    dni: String,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    reloadKey: MutableIntState,
    scope: CoroutineScope,
) {
    // Set before the request so the UI shows work in progress; it is cleared on cancellation and
    // again after runCatching completes.
    busy.value = true

    // A pending e-mail change takes precedence over the confirmed address.
    val pendingEmail = d.pendingEmail.ifBlank { d.email }
    val emailChanged = !email.equals(pendingEmail, ignoreCase = true)

    runCatching {
        // Only the request runs on the IO dispatcher; the callbacks that write state run on the
        // caller's context after withContext returns.
        withContext(Dispatchers.IO) {
            requestUpdateDriver(
                api = api,
                token = token,
                company = company,
                driver = d,
                name = name,
                dni = dni,
                email = email,
                emailChanged = emailChanged,
            )
        }
    }.onSuccess { result ->
        result.inviteUrl?.let { driverInvite.value = Pair(email, it) }
        // Shown before the reload, which receives the same message and error holders.
        showMessage(message, error, result.message)
        // busy is still true at this point, so the reload is called with allowBusy set to true.
        reloadSafely(
            snapshotConflict = snapshotConflict,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            busy = busy,
            message = message,
            error = error,
            databaseReadyCompanyId = databaseReadyCompanyId,
            companyId = companyId,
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
            reloadKey = reloadKey,
            scope = scope,
            allowBusy = true,
        )
    }.onFailure { error2 ->
        if (error2 is CancellationException) {
            busy.value = false
            // busy is cleared first because rethrowing skips the final reset. Rethrowing passes
            // the cancellation on instead of reporting it as a failed update.
            throw error2
        }
        // The Spanish fallback text is used when the exception carries no message.
        showMessage(message, error, error2.message ?: "No se pudo actualizar el conductor.", isError = true)
    }

    // Reached after a failed save too, because runCatching routes save errors other than cancellation to
    // onFailure.
    busy.value = false
}
